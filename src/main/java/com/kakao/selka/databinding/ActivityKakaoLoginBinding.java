/*
 * Binds the activity_kakao_login layout to a class that holds its close button, login button, logo
 * and root layout, and puts a single click listener variable on the close button. Setting the
 * listener or invalidating marks bits in mDirtyFlags and asks for a rebind. executeBindings later
 * takes and clears those bits under the object lock, and applies the listener only when one of
 * them is set. The static inflate and bind methods all end in the constructor.
 */
package com.kakao.selka.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kakao.selka.BR;
import com.kakao.selka.R;

public class ActivityKakaoLoginBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps view ids to slots in the bindings array for views that are found by id rather than by
     * binding tag: logo goes to slot 2 and the login button to slot 3.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.logo, 2);
        sViewsWithIds.put(R.id.kakao_login_login, 3);
    }
    // views
    public final android.widget.ImageButton kakaoLoginClose;
    public final com.kakao.usermgmt.LoginButton kakaoLoginLogin;
    public final android.widget.ImageView logo;
    private final android.widget.RelativeLayout mboundView0;
    // variables
    private android.view.View.OnClickListener mListener;
    /**
     * Bit 0x1 means the listener changed and 0x2 means everything must be redone. Starting at -1
     * sets every bit, but the constructor's invalidateAll call replaces that with 0x2.
     */
    private long mDirtyFlags = -1L;

    public ActivityKakaoLoginBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Collects four views into slots 0 to 3. The root layout and the close button fill slots 0
        // and 1, and their tags are cleared below once they are found.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.kakaoLoginClose = (android.widget.ImageButton) bindings[1];
        this.kakaoLoginClose.setTag(null);
        this.kakaoLoginLogin = (com.kakao.usermgmt.LoginButton) bindings[3];
        this.logo = (android.widget.ImageView) bindings[2];
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Keeps only the full-rebind bit, which the 0x3 mask in executeBindings also
                // accepts.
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
    public boolean setVariable(int variableId, Object variable) {
        // Returns false for any variable id other than listener, so a caller can tell that this
        // layout does not use that variable.
        boolean variableSet = true;
        switch(variableId) {
            case BR.listener:
                setListener((android.view.View.OnClickListener) variable);
                break;
            default:
                variableSet = false;
                break;
        }
        return variableSet;
    }

    /**
     * Stores the listener, sets bit 0x1 under the lock, notifies observers of the listener
     * property and schedules a rebind. The close button receives the new listener on the next
     * executeBindings pass.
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
        // This layout tracks no observable fields, so a field change never triggers a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.view.View.OnClickListener listener = mListener;

        // Mask 0x3 covers both the listener bit and the full-rebind bit. For example, after
        // setListener the flags are 0x1, and 0x1 & 0x3 is 1, so the listener, possibly null, is
        // set on the close button.
        if ((dirtyFlags & 0x3L) != 0) {
                this.kakaoLoginClose.setOnClickListener(listener);
        }
    }
    public static ActivityKakaoLoginBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static ActivityKakaoLoginBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return (ActivityKakaoLoginBinding)DataBindingUtil.inflate(inflater, R.layout.activity_kakao_login, root, attachToRoot, bindingComponent);
    }
    public static ActivityKakaoLoginBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    public static ActivityKakaoLoginBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Inflates without a parent and binds the result, so the root view is not attached
        // anywhere.
        return bind(inflater.inflate(R.layout.activity_kakao_login, null, false), bindingComponent);
    }
    public static ActivityKakaoLoginBinding bind(android.view.View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    public static ActivityKakaoLoginBinding bind(android.view.View view, DataBindingComponent bindingComponent) {
        // Refuses any view whose tag does not name this layout, throwing a RuntimeException that
        // includes the tag it found.
        if (!"layout/activity_kakao_login_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityKakaoLoginBinding(bindingComponent, view);
    }
/* flag mapping
    flag 0 (0x1L): listener
    flag 1 (0x2L): null
    flag bitcount=1
 */
}
