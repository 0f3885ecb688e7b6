/*
 * Holds the filter layout's single view, a RecyclerView that is also the root, for code that sets
 * up the list. inflate and bind lead to the constructor, which takes the view from mapBindings and
 * queues a pass. With no variables, that pass and every later one only reset mDirtyFlags, so
 * hasPendingBindings turns false once a pass runs.
 */
package com.kakao.selka.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kakao.selka.R;

/**
 * Binding for the camera filter strip. Its root is the horizontal filter list.
 */
public class FragmentListFilterBinding extends ViewDataBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;

    /**
     * Null because no view is looked up by id; the root is the only slot.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;

    public final RecyclerView list;
    /**
     * Starts with every bit set; invalidateAll in the constructor narrows it to 0x1, the only bit
     * this binding uses.
     */
    private long mDirtyFlags = -1L;

    public FragmentListFilterBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // One slot: the root, which is the RecyclerView itself.
        final Object[] bindings = mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds);
        this.list = (RecyclerView) bindings[0];
        // Clears the root's tag before setRootTag links this binding to the view.
        this.list.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x1 is the only flag; setting it makes hasPendingBindings true until the next pass.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True only between invalidateAll and the pass that clears the flag.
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
        // Returns false for every field, so no field change leads to a rebind.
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
    public static FragmentListFilterBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentListFilterBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return DataBindingUtil.<FragmentListFilterBinding>inflate(inflater, R.layout.fragment_list_filter, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static FragmentListFilterBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentListFilterBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Inflates with no parent and without attaching, then validates the root through bind.
        return bind(inflater.inflate(R.layout.fragment_list_filter, null, false), bindingComponent);
    }

    @NonNull
    public static FragmentListFilterBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentListFilterBinding bind(View view, DataBindingComponent bindingComponent) {
        // A root whose tag is not this layout's marker, or that has no tag, raises
        // RuntimeException naming the tag found.
        if (!"layout/fragment_list_filter_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentListFilterBinding(bindingComponent, view);
    }
}
