/*
 * Binds the edit screen's rotate, close and OK buttons to a click listener and a MediaInfo. The
 * buttons get three fixed wrapper listeners, created in the constructor, each with its own source
 * id. A click calls _internalCallbackOnClick, which reads the current listener at that moment, so
 * replacing the listener needs no rebind. setMediaInfo sets a dirty bit, and executeBindings hides
 * the rotate button when there is no media or the media is a video.
 */
package com.kakao.selka.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.generated.callback.OnClickListener;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.kakao.selka.BR;
import com.kakao.selka.R;
import com.kakao.selka.common.MediaInfo;
import com.kakao.selka.edit.EditProfileWrapper;

public class ActivityEditBinding extends ViewDataBinding implements OnClickListener.Listener {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Only the profile wrapper and the controls have ids without binding expressions; they take
     * slots 4 and 5 of the six-slot array.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.edit_profile_wrapper, 4);
        sViewsWithIds.put(R.id.edit_controls, 5);
    }

    // views
    public final ImageButton editClose;
    public final LinearLayout editControls;
    public final Button editOk;
    public final EditProfileWrapper editProfileWrapper;
    public final ImageButton editRotate;
    private final RelativeLayout rootLayout;
    // variables
    private MediaInfo mMediaInfo;
    /**
     * Bits: 0x1 listener, 0x2 mediaInfo, 0x4 full rebind. 0x8 and above only mark branches on the
     * local copy in executeBindings. The starting value -1 keeps hasPendingBindings true until
     * invalidateAll runs in the constructor.
     */
    private long mDirtyFlags = -1;
    private View.OnClickListener mListener;

    public ActivityEditBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        this.editClose = (ImageButton) bindings[2];
        this.editClose.setTag(null);
        this.editControls = (LinearLayout) bindings[5];
        this.editOk = (Button) bindings[3];
        this.editOk.setTag(null);
        this.editProfileWrapper = (EditProfileWrapper) bindings[4];
        this.editRotate = (ImageButton) bindings[1];
        this.editRotate.setTag(null);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Source ids are 1 for rotate, 2 for close and 3 for OK. The wrappers must exist before
        // the first executeBindings, scheduled by invalidateAll, attaches them to the buttons.
        this.clickCloseListener = new OnClickListener(this, 2);
        this.clickRotateListener = new OnClickListener(this, 1);
        this.clickOkListener = new OnClickListener(this, 3);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x4 alone is enough, because both masks used for updates, 0x4 and 0x6, contain it.
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Unknown ids return false; a value of the wrong type throws ClassCastException.
        boolean variableSet = true;
        switch(variableId) {
            case BR.listener:
                setListener((View.OnClickListener) variable);
                break;
            case BR.mediaInfo:
                setMediaInfo((MediaInfo) variable);
                break;
            default:
                variableSet = false;
        }
        return variableSet;
    }

    private final View.OnClickListener clickCloseListener;

    private final View.OnClickListener clickRotateListener;

    private final View.OnClickListener clickOkListener;

    public void setListener(View.OnClickListener listener) {
        // Bit 0x1 triggers no view update in executeBindings. The wrappers read mListener on each
        // click, so a new listener takes effect at once.
        this.mListener = listener;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.listener);
        super.requestRebind();
    }
    public View.OnClickListener getListener() {
        return mListener;
    }

    public void setMediaInfo(MediaInfo mediaInfo) {
        this.mMediaInfo = mediaInfo;
        synchronized (this) {
            // Bit 0x2 makes the next executeBindings recompute the rotate button's visibility.
            // null is accepted and hides the button.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.mediaInfo);
        super.requestRebind();
    }
    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, so a change inside an existing MediaInfo is not seen
        // until setMediaInfo is called again.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Taking and clearing the bits under the lock means setter calls made during this pass
            // schedule another one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        final View.OnClickListener listener = mListener;
        final MediaInfo mediaInfo = mMediaInfo;
        boolean mediaInfoIsNull = false;
        int editRotateVisibility = 0;
        boolean mediaInfoIsVideoType = false;

        if ((dirtyFlags & 0x6L) != 0) {
                // The null check picks the branch: bit 0x10 for no media, or bit 0x8, which allows
                // isVideoType to be read.
                mediaInfoIsNull = mediaInfo == null;
                if ((dirtyFlags & 0x6L) != 0) {
                        if (mediaInfoIsNull) {
                                dirtyFlags |= 0x10L;
                        }
                        else {
                                dirtyFlags |= 0x8L;
                        }
                }
        }
        if ((dirtyFlags & 0x8L) != 0) {
            // Checked again so isVideoType is never called on null.
            if(mediaInfo != null) {
                // read mediaInfo.isVideoType()
                mediaInfoIsVideoType = mediaInfo.isVideoType();
            }
        }
        if ((dirtyFlags & 0x6L) != 0) {
                // rotation is hidden without media or for videos
                boolean editRotateHidden = mediaInfoIsNull ? true : mediaInfoIsVideoType;
                // Example: a non-null MediaInfo whose isVideoType returns false gives
                // editRotateHidden false and VISIBLE; a video or null gives GONE.
                if ((dirtyFlags & 0x6L) != 0) {
                        if (editRotateHidden) {
                                dirtyFlags |= 0x40L;
                        }
                        else {
                                dirtyFlags |= 0x20L;
                        }
                }
                editRotateVisibility = editRotateHidden ? View.GONE : View.VISIBLE;
        }
        if ((dirtyFlags & 0x4L) != 0) {

                    // The wrappers are attached only on a full rebind. The listener they forward
                    // to is looked up at click time.
                    this.editClose.setOnClickListener(clickCloseListener);
                    this.editOk.setOnClickListener(clickOkListener);
                    this.editRotate.setOnClickListener(clickRotateListener);
        }
        if ((dirtyFlags & 0x6L) != 0) {

                this.editRotate.setVisibility(editRotateVisibility);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId , View callbackArg_0) {
        // localize variables for thread safety
        // listener
        View.OnClickListener listener = mListener;
        // listener != null
        boolean listenerJavaLangObjectNull = false;

        // Each source id forwards the click to the listener read on entry, and a null listener
        // drops it. All three ids behave the same, and any other id does nothing.
        switch(sourceId) {
            case 1: {
                // listener != null
                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {
                    listener.onClick(callbackArg_0);
                }
                break;
            }
            case 2: {
                // listener != null
                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {
                    listener.onClick(callbackArg_0);
                }
                break;
            }
            case 3: {
                // listener != null
                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {
                    listener.onClick(callbackArg_0);
                }
                break;
            }
        }
    }
    public static ActivityEditBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Uses the process-wide default DataBindingComponent.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static ActivityEditBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates activity_edit, attaching to root only when attachToRoot is
        // true, and returns the binding for the inflated root.
        return DataBindingUtil.<ActivityEditBinding>inflate(inflater, R.layout.activity_edit, root, attachToRoot, bindingComponent);
    }
    public static ActivityEditBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    public static ActivityEditBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Inflates without a parent, then binds through the tag check below.
        return bind(inflater.inflate(R.layout.activity_edit, null, false), bindingComponent);
    }
    public static ActivityEditBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    public static ActivityEditBinding bind(View view, DataBindingComponent bindingComponent) {
        // A view not inflated from activity_edit, or one with a null tag, throws RuntimeException
        // instead of being bound.
        if (!"layout/activity_edit_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityEditBinding(bindingComponent, view);
    }
}
