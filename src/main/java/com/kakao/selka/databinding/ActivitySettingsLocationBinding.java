/*
 * Binds the location settings layout and routes clicks on the agreement link through a callback
 * that looks up the current listener at click time. The class implements the library callback
 * interface: mCallback13 wraps this binding with source id 1 and is attached to the link during a
 * full binding pass. It hands each click to _internalCallbackOnClick, which calls mListener if it
 * is non-null. Because the listener is read on every click, setListener needs no re-attachment,
 * and executeBindings tests only the 0x2 full-invalidate bit.
 */
package com.kakao.selka.databinding;

import com.kakao.selka.BR;
import com.kakao.selka.R;

public class ActivitySettingsLocationBinding extends android.databinding.ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {
    
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    
    /**
     * Slots 2 to 6 hold views found by ID; slots 0 and 1 are the tagged root and link, whose tags
     * the constructor clears.
     */
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.progressBar, 2);
        sViewsWithIds.put(R.id.locationStatus, 3);
        sViewsWithIds.put(R.id.locationTitle, 4);
        sViewsWithIds.put(R.id.locationComment, 5);
        sViewsWithIds.put(R.id.checkboxLocationAgree, 6);
    }
    // views
    public final android.widget.CheckBox checkboxLocationAgree;
    public final android.widget.TextView linkAgreementLocation;
    public final android.widget.TextView locationComment;
    public final android.widget.TextView locationStatus;
    public final android.widget.TextView locationTitle;
    private final android.widget.FrameLayout mboundView0;
    public final android.support.v4.widget.ContentLoadingProgressBar progressBar;
    // variables
    private android.view.View.OnClickListener mListener;
    /**
     * All bits set until the constructor's invalidateAll narrows the flags to 0x2.
     */
    private long mDirtyFlags = -1L;
    // listeners
    private final android.view.View.OnClickListener mCallback13;

    public ActivitySettingsLocationBinding(android.databinding.DataBindingComponent bindingComponent, android.view.View root) {
        super(bindingComponent, root, 0);
        // Seven slots: the highest index, 6, plus one.
        final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
        this.checkboxLocationAgree = (android.widget.CheckBox) bindings[6];
        this.linkAgreementLocation = (android.widget.TextView) bindings[1];
        this.linkAgreementLocation.setTag(null);
        this.locationComment = (android.widget.TextView) bindings[5];
        this.locationStatus = (android.widget.TextView) bindings[3];
        this.locationTitle = (android.widget.TextView) bindings[4];
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.progressBar = (android.support.v4.widget.ContentLoadingProgressBar) bindings[2];
        setRootTag(root);
        // listeners
        mCallback13 = new android.databinding.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is the only bit executeBindings tests, so only this call makes it touch
                // views.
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
        // Only the listener id is recognised; any other id returns false.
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
     * The 0x1 bit set here matches no mask in executeBindings; the new listener is used because
     * the callback reads mListener when clicked.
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
        // Copy and clear under the lock so bits set during the pass are kept for the next one.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.view.View.OnClickListener Listener = mListener;

        // Runs only on the first pass or after invalidateAll, attaching the same callback each
        // time.
        if ((dirtyFlags & 0x2L) != 0) {

            this.linkAgreementLocation.setOnClickListener(mCallback13);
        }
    }
    // Listener Stub Implementations
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // listener
        android.view.View.OnClickListener listener = mListener;
        // listener != null
        boolean listenerJavaLangObjectNull = false;
        // listener != null
        listenerJavaLangObjectNull = (listener) != (null);
        // With no listener set, a click does nothing; sourceId is not checked because this binding
        // has only one callback.
        if (listenerJavaLangObjectNull) {
            listener.onClick(callbackArg_0);
        }
    }
    public static ActivitySettingsLocationBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static ActivitySettingsLocationBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        // The cast assumes DataBindingUtil maps activity_settings_location to this class.
        return (ActivitySettingsLocationBinding)android.databinding.DataBindingUtil.inflate(inflater, com.kakao.selka.R.layout.activity_settings_location, root, attachToRoot, bindingComponent);
    }
    public static ActivitySettingsLocationBinding inflate(android.view.LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static ActivitySettingsLocationBinding inflate(android.view.LayoutInflater inflater, android.databinding.DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(com.kakao.selka.R.layout.activity_settings_location, null, false), bindingComponent);
    }
    public static ActivitySettingsLocationBinding bind(android.view.View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static ActivitySettingsLocationBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        // A root without the tag "layout/activity_settings_location_0" throws RuntimeException
        // instead of being bound.
        if (!"layout/activity_settings_location_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivitySettingsLocationBinding(bindingComponent, view);
    }
}
