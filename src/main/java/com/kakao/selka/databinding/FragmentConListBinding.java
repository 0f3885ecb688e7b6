/*
 * Gives the con list screen typed access to its category row and con pager, resolved from the
 * inflated tree in one mapBindings pass into a slot array. Instances are built through inflate or
 * bind, and bind checks the root's layout tag first. The dirty flags only record whether a pass is
 * pending, because the layout binds no data.
 */
package com.kakao.selka.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.kakao.selka.R;

/**
 * Binding for the profile-con strip: the category icon row and the pager holding one con list per
 * category.
 */
public class FragmentConListBinding extends ViewDataBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;

    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // list_category takes slot 1 and pager_con takes slot 2; slot 0 is the root LinearLayout.
        sViewsWithIds.put(R.id.list_category, 1);
        sViewsWithIds.put(R.id.pager_con, 2);
    }

    public final RecyclerView listCategory;
    private final LinearLayout mboundView0;
    public final ViewPager pagerCon;
    /**
     * All bits are set at first, so the binding reports pending work until executeBindings runs.
     */
    private long mDirtyFlags = -1L;

    public FragmentConListBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // 3 slots: the root plus the two registered ids.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.listCategory = (RecyclerView) bindings[1];
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.pagerCon = (ViewPager) bindings[2];
        setRootTag(root);
        // Queues the first pass, which for this layout only clears the flags.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        // The pass runs later, so hasPendingBindings stays true until it has run.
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
        // Every id returns false, so setting a variable by id never changes the views.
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
    public static FragmentConListBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentConListBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // With attachToRoot true the inflated root is added to root; with false, root only
        // supplies layout params.
        return DataBindingUtil.<FragmentConListBinding>inflate(inflater, R.layout.fragment_con_list, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static FragmentConListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentConListBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Inflated without a parent, then checked and wrapped by bind.
        return bind(inflater.inflate(R.layout.fragment_con_list, null, false), bindingComponent);
    }

    @NonNull
    public static FragmentConListBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentConListBinding bind(View view, DataBindingComponent bindingComponent) {
        // A view from any other layout fails here with a RuntimeException naming its tag.
        if (!"layout/fragment_con_list_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentConListBinding(bindingComponent, view);
    }
}
