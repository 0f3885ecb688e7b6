/*
 * Binds the sign-out layout and attaches a single click listener to the sign-out button.
 * setListener stores the listener and sets bit 0x1, and invalidateAll sets bit 0x2.
 * executeBindings attaches mListener to btnSignOut whenever either bit is present (mask 0x3). The
 * agreed checkbox is only cached by ID and has no binding, so reading its state is left to the
 * listener.
 */
package com.kakao.selka.databinding;

import com.kakao.selka.BR;
import com.kakao.selka.R;

public class ActivitySignOutBinding extends android.databinding.ViewDataBinding  {

    
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    
    /**
     * The checkbox takes slot 2 by ID; slots 0 and 1 are the tagged root and button, whose tags
     * the constructor clears.
     */
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.agreed, 2);
    }
    // views
    public final android.widget.CheckBox agreed;
    public final com.kakao.selka.common.widget.IconButton btnSignOut;
    private final android.support.v7.widget.LinearLayoutCompat mboundView0;
    // variables
    private android.view.View.OnClickListener mListener;
    /**
     * All bits set until invalidateAll in the constructor narrows the flags to 0x2.
     */
    private long mDirtyFlags = -1L;

    public ActivitySignOutBinding(android.databinding.DataBindingComponent bindingComponent, android.view.View root) {
        super(bindingComponent, root, 0);
        // Three slots: the highest index, 2, plus one.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.agreed = (android.widget.CheckBox) bindings[2];
        this.btnSignOut = (com.kakao.selka.common.widget.IconButton) bindings[1];
        this.btnSignOut.setTag(null);
        this.mboundView0 = (android.support.v7.widget.LinearLayoutCompat) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 lies inside the 0x3 mask, so a full invalidate re-attaches the current
                // listener.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // Only the listener id is recognised; other ids return false and a wrong type fails at the
        // cast.
        boolean variableSet = true;
        switch (variableId) {
            case BR.listener :
                setListener((android.view.View.OnClickListener) variable);
                break;
            default:
                variableSet = false;
                break;
        }
        return variableSet;
    }

    /**
     * Example: setListener(l) sets bit 0x1, and the next pass attaches l; a later
     * setListener(null) attaches null, which removes the button's click handler.
     */
    public void setListener(android.view.View.OnClickListener Listener) {
        this.mListener = Listener;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.listener);
        super.requestRebind();
    }
    public android.view.View.OnClickListener getListener() {
        return mListener;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copy and clear under the lock so a setter called mid-pass schedules another pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.view.View.OnClickListener Listener = mListener;

        // 0x3 covers both the listener bit and the full-invalidate bit.
        if ((dirtyFlags & 0x3L) != 0) {

            this.btnSignOut.setOnClickListener(Listener);
        }
    }

    public static ActivitySignOutBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static ActivitySignOutBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        // The cast assumes DataBindingUtil maps activity_sign_out to this class.
        return (ActivitySignOutBinding)android.databinding.DataBindingUtil.inflate(inflater, com.kakao.selka.R.layout.activity_sign_out, root, attachToRoot, bindingComponent);
    }
    public static ActivitySignOutBinding inflate(android.view.LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static ActivitySignOutBinding inflate(android.view.LayoutInflater inflater, android.databinding.DataBindingComponent bindingComponent) {
        // Inflates without a parent, then runs the tag check in bind.
        return bind(inflater.inflate(com.kakao.selka.R.layout.activity_sign_out, null, false), bindingComponent);
    }
    public static ActivitySignOutBinding bind(android.view.View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static ActivitySignOutBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        // Any root not tagged "layout/activity_sign_out_0" throws RuntimeException.
        if (!"layout/activity_sign_out_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivitySignOutBinding(bindingComponent, view);
    }
}
