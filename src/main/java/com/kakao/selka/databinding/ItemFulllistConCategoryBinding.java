/*
 * Holds a category header's views, a root FrameLayout and a public thumbnail ImageView that other
 * code fills. inflate or bind leads to the constructor, which takes both views from mapBindings
 * and queues a pass. No variables are bound, so each pass only zeros mDirtyFlags, and
 * hasPendingBindings reports whether a pass is still due.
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

import com.kakao.selka.R;

/**
 * Binding for a category header in the full con list.
 */
public class ItemFulllistConCategoryBinding extends ViewDataBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;

    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.thumbnail, 1);
    }

    private final FrameLayout mboundView0;
    public final ImageView thumbnail;
    /**
     * Every bit is set at first; invalidateAll in the constructor replaces it with 0x1.
     */
    private long mDirtyFlags = -1L;

    public ItemFulllistConCategoryBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Two slots: 0 is the root and 1 the thumbnail. A view of another type in either makes its
        // cast throw.
        final Object[] bindings = mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds);
        this.mboundView0 = (FrameLayout) bindings[0];
        // Only the root's tag is cleared; the thumbnail, found by id, keeps its own.
        this.mboundView0.setTag(null);
        this.thumbnail = (ImageView) bindings[1];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x1 is the only flag used; it stays set until the next pass.
            mDirtyFlags = 0x1L;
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
     * The layout declares no variables.
     */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returns false for every field, so field changes never request a pass.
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
    public static ItemFulllistConCategoryBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ItemFulllistConCategoryBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // DataBindingUtil creates the binding for this layout id; with attachToRoot true, the tree
        // is added to root.
        return DataBindingUtil.<ItemFulllistConCategoryBinding>inflate(inflater, R.layout.item_fulllist_con_category, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ItemFulllistConCategoryBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ItemFulllistConCategoryBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Inflates without a parent and without attaching, then hands the root to bind for the tag
        // check.
        return bind(inflater.inflate(R.layout.item_fulllist_con_category, null, false), bindingComponent);
    }

    @NonNull
    public static ItemFulllistConCategoryBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ItemFulllistConCategoryBinding bind(View view, DataBindingComponent bindingComponent) {
        // Rejects a root without this layout's marker tag, a null tag included, with
        // RuntimeException.
        if (!"layout/item_fulllist_con_category_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ItemFulllistConCategoryBinding(bindingComponent, view);
    }
}
