/*
 * Holds direct references to the gallery screen's views, taken in one pass over the inflated tree.
 * Callers get an instance from inflate or bind; both check the root's layout tag before
 * constructing. The constructor then fills the fields from the array that mapBindings returns.
 * Dirty flags track whether a rebind is pending, but no view is bound to data, so executeBindings
 * only resets them.
 */
package com.kakao.selka.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;

import com.kakao.selka.R;

/**
 * Binding for the gallery screen: the toolbar with the album title, the album dropdown list and
 * its container. No view is bound to an expression; all are found by id.
 */
public class ActivityGalleryBinding extends ViewDataBinding {

    /**
     * No other layouts are included, so mapBindings has nothing to resolve through includes.
     */
    @Nullable
    private static final IncludedLayouts sIncludes = null;

    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // Each id maps to the slot its view takes in the bindings array; slot 0 is the root, so
        // the ids start at 1.
        sViewsWithIds.put(R.id.appbar, 1);
        sViewsWithIds.put(R.id.toolbar, 2);
        sViewsWithIds.put(R.id.selectedAlbum, 3);
        sViewsWithIds.put(R.id.albumLayout, 4);
        sViewsWithIds.put(R.id.albumList, 5);
    }

    public final FrameLayout albumLayout;
    public final RecyclerView albumList;
    public final AppBarLayout appbar;
    private final CoordinatorLayout mboundView0;
    public final CheckedTextView selectedAlbum;
    public final Toolbar toolbar;
    /**
     * Starts with every bit set, so the binding counts as pending even before the constructor's
     * invalidateAll narrows the value to 0x1.
     */
    private long mDirtyFlags = -1L;

    public ActivityGalleryBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // 6 is the slot count: the root plus the five ids above. For example, selectedAlbum lands
        // in bindings[3] and albumList in bindings[5].
        final Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        this.albumLayout = (FrameLayout) bindings[4];
        this.albumList = (RecyclerView) bindings[5];
        this.appbar = (AppBarLayout) bindings[1];
        this.mboundView0 = (CoordinatorLayout) bindings[0];
        // The root's tag is cleared once the view is held; setRootTag then ties this binding to
        // the root so it can be looked up from the view.
        this.mboundView0.setTag(null);
        this.selectedAlbum = (CheckedTextView) bindings[3];
        this.toolbar = (Toolbar) bindings[2];
        setRootTag(root);
        // Marks a full pass as pending so that executeBindings runs once.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        // requestRebind schedules executeBindings rather than running it now, so several
        // invalidations before the next frame collapse into one pass.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // This is true from construction until executeBindings sets the flags to zero.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The layout declares no variables.
     */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Nothing in this layout is bound to an expression, so a pass only clears the flags.
            mDirtyFlags = 0;
        }
    }

    @NonNull
    public static ActivityGalleryBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Uses the app-wide default component; the overloads below differ only in whether a
        // component and a parent are supplied.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityGalleryBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return DataBindingUtil.<ActivityGalleryBinding>inflate(inflater, R.layout.activity_gallery, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ActivityGalleryBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityGalleryBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Inflating with no parent means the root's layout params from the XML are not applied.
        return bind(inflater.inflate(R.layout.activity_gallery, null, false), bindingComponent);
    }

    @NonNull
    public static ActivityGalleryBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityGalleryBinding bind(View view, DataBindingComponent bindingComponent) {
        // Only a view inflated from activity_gallery carries this tag. Any other view, or one with
        // no tag, gets a RuntimeException.
        if (!"layout/activity_gallery_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityGalleryBinding(bindingComponent, view);
    }
}
