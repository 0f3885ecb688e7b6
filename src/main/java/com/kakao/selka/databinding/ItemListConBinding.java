/*
 * Holds the thumbnail, badge and progress views of one con item and keeps the root's click
 * listener in step with the listener variable. setListener records the value and a dirty bit, then
 * asks for a rebind. The later executeBindings pass takes and clears the bits under the lock and
 * sets the listener on the root. Every inflate and bind overload ends in the constructor, which
 * maps the view tree once and queues the first full pass.
 */
package com.kakao.selka.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.kakao.selka.BR;
import com.kakao.selka.R;

/**
 * Binding for one con in the con strip: thumbnail, badge and download progress. The root shows the
 * selection when activated, and a click on it goes to the listener variable. Dirty bits: 0x1
 * listener, 0x2 full rebind.
 */
public class ItemListConBinding extends ViewDataBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;

    /**
     * Maps each view id to its slot in the array mapBindings returns; slot 0 is the root.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.thumbnail, 1);
        sViewsWithIds.put(R.id.badge, 2);
        sViewsWithIds.put(R.id.progress, 3);
    }

    public final ImageView badge;
    private final FrameLayout mboundView0;
    public final ProgressBar progress;
    public final ImageView thumbnail;
    private View.OnClickListener mListener;
    /**
     * Starts with every bit set; the constructor's invalidateAll narrows it to the full-rebind
     * bit.
     */
    private long mDirtyFlags = -1L;

    public ItemListConBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Four slots: the root plus the three views listed in sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.badge = (ImageView) bindings[2];
        this.mboundView0 = (FrameLayout) bindings[0];
        // Clearing the root's binding tag frees it, and setRootTag then stores this binding on the
        // root view.
        this.mboundView0.setTag(null);
        this.progress = (ProgressBar) bindings[3];
        this.thumbnail = (ImageView) bindings[1];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs; a pending listener bit is still served because the pass
            // tests 0x3.
            mDirtyFlags = 0x2L;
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

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Any other id returns false, so a caller can tell the layout lacks that variable. A value
        // under BR.listener that is not a View.OnClickListener fails the cast.
        switch (variableId) {
            case BR.listener:
                setListener((View.OnClickListener) variable);
                return true;
        }
        return false;
    }

    public void setListener(@Nullable View.OnClickListener listener) {
        // Written before the bit is set, so the pass that sees the bit also sees this listener.
        this.mListener = listener;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.listener);
        super.requestRebind();
    }

    @Nullable
    public View.OnClickListener getListener() {
        return mListener;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Reading and clearing together under the lock means a setListener during the pass
            // sets a new bit and asks for another pass rather than being lost. Example:
            // setListener right after construction leaves 0x2 | 0x1 = 0x3, and one pass handles
            // both.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        final View.OnClickListener listener = mListener;

        // 0x3 is a listener change or a full rebind. A null listener is passed on as well, so the
        // view stops forwarding clicks.
        if ((dirtyFlags & 0x3L) != 0) {
            this.mboundView0.setOnClickListener(listener);
        }
    }

    @NonNull
    public static ItemListConBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ItemListConBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return DataBindingUtil.<ItemListConBinding>inflate(inflater, R.layout.item_list_con, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ItemListConBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ItemListConBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // With no parent, the root's layout_ attributes are dropped and nothing is attached.
        return bind(inflater.inflate(R.layout.item_list_con, null, false), bindingComponent);
    }

    @NonNull
    public static ItemListConBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ItemListConBinding bind(View view, DataBindingComponent bindingComponent) {
        // Any other view, a null tag included, throws before the constructor runs.
        if (!"layout/item_list_con_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ItemListConBinding(bindingComponent, view);
    }
}
