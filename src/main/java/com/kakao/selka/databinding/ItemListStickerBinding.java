/*
 * Binds a sticker list item. Three setters store a click listener, an in-progress flag and a badge
 * drawable resource, and each one marks its own dirty bit and requests a rebind. executeBindings
 * later pushes only the changed values onto the container, progress bar and badge views. Bits 0x1,
 * 0x2 and 0x4 track listener, inProgress and badgeResource, and 0x8 marks a full invalidation; the
 * constructor sets 0x8, so the first pass applies every value. The static inflate and bind methods
 * all end in the constructor, which maps the inflated view tree into the view fields.
 */
package com.kakao.selka.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.ImageViewBindingAdapter;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.kakao.selka.BR;
import com.kakao.selka.R;

public class ItemListStickerBinding extends ViewDataBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;

    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.thumbnail, 3);
    }

    public final ImageView badge;
    private final FrameLayout container;
    private final ProgressBar progress;
    /**
     * Dirty bits are guarded by synchronized(this); the constructor's invalidateAll overwrites
     * this initial value before any binding pass reads it.
     */
    private long mDirtyFlags = -1L;
    public final ImageView thumbnail;
    private View.OnClickListener mListener;
    private boolean mInProgress;
    private int mBadgeResource;

    public ItemListStickerBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Slots 0 to 2 hold the tagged container, badge and progress views, whose tags are cleared
        // after lookup, while slot 3 comes from the id table.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.badge = (ImageView) bindings[1];
        this.badge.setTag(null);
        this.container = (FrameLayout) bindings[0];
        this.container.setTag(null);
        this.progress = (ProgressBar) bindings[2];
        this.progress.setTag(null);
        this.thumbnail = (ImageView) bindings[3];
        setRootTag(root);
        // Forces the first executeBindings to write every view even if no setter is ever called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs, because 0x8 is part of every mask tested in executeBindings
            // and already means everything must be rebound.
            mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for ids this binding does not own; unboxing a null Object for inProgress or
     * badgeResource throws NullPointerException.
     */
    public boolean setVariable(int variableId, Object variable) {
        switch (variableId) {
            case BR.listener:
                setListener((android.view.View.OnClickListener) variable);
                return true;
            case BR.inProgress:
                setInProgress((boolean) variable);
                return true;
            case BR.badgeResource:
                setBadgeResource((int) variable);
                return true;
        }
        return false;
    }

    public void setListener(@Nullable android.view.View.OnClickListener listener) {
        this.mListener = listener;
        synchronized (this) {
            // Bit 0x1 reaches only the container click listener in executeBindings.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.listener);
        super.requestRebind();
    }

    @Nullable
    public android.view.View.OnClickListener getListener() {
        return mListener;
    }

    public void setInProgress(boolean inProgress) {
        this.mInProgress = inProgress;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.inProgress);
        super.requestRebind();
    }

    public boolean getInProgress() {
        return mInProgress;
    }

    public void setBadgeResource(int badgeResource) {
        this.mBadgeResource = badgeResource;
        synchronized (this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.badgeResource);
        super.requestRebind();
    }

    public int getBadgeResource() {
        return mBadgeResource;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Copies and clears the bits under the lock, so a setter racing with this pass sets a
            // fresh bit and schedules another rebind instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        final android.view.View.OnClickListener listener = mListener;
        final boolean inProgress = mInProgress;
        final int badgeResource = this.mBadgeResource;
        int progressVisibility = 0;
        int badgeVisibility = 0;
        Drawable badgeDrawable = null;

        // inProgress ? VISIBLE : GONE
        if ((dirtyFlags & 0xaL) != 0) {
            // Mask 0xa is inProgress (0x2) or full invalidation (0x8); with only setBadgeResource
            // pending, 0x4 & 0xa = 0, so the progress bar is left untouched.
            progressVisibility = inProgress ? View.VISIBLE : View.GONE;
        }
        // a badge resource of -1 means no badge
        if ((dirtyFlags & 0xcL) != 0) {
            // Mask 0xc is badgeResource (0x4) or full invalidation; -1 gives GONE with a null
            // drawable, and any other value is loaded through ContextCompat from the root view's
            // context.
            badgeVisibility = badgeResource == -1 ? View.GONE : View.VISIBLE;
            if (badgeResource != -1) {
                badgeDrawable = ContextCompat.getDrawable(getRoot().getContext(), badgeResource);
            }
        }

        if ((dirtyFlags & 0xcL) != 0) {
            // Setting a null drawable when the badge is hidden clears any image left from an
            // earlier resource.
            ImageViewBindingAdapter.setImageDrawable(this.badge, badgeDrawable);
            this.badge.setVisibility(badgeVisibility);
        }
        // Mask 0x9 is listener (0x1) or full invalidation; a null listener is passed straight to
        // setOnClickListener.
        if ((dirtyFlags & 0x9L) != 0) {
            this.container.setOnClickListener(listener);
        }
        if ((dirtyFlags & 0xaL) != 0) {
            this.progress.setVisibility(progressVisibility);
        }
    }

    @NonNull
    public static ItemListStickerBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Uses the default DataBindingComponent; DataBindingUtil inflates the layout and creates
        // the binding for it, attaching to root only if asked.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ItemListStickerBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return DataBindingUtil.<ItemListStickerBinding>inflate(inflater, R.layout.item_list_sticker, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ItemListStickerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ItemListStickerBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Inflates without a parent and routes through bind, so the layout tag check still
        // applies.
        return bind(inflater.inflate(R.layout.item_list_sticker, null, false), bindingComponent);
    }

    @NonNull
    public static ItemListStickerBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ItemListStickerBinding bind(View view, DataBindingComponent bindingComponent) {
        // The root view must carry this layout tag; any other view, including an untagged one,
        // throws before a binding is built.
        if (!"layout/item_list_sticker_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ItemListStickerBinding(bindingComponent, view);
    }


}
