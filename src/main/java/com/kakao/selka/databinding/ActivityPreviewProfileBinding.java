/*
 * Binds the preview profile screen's views to two variables, a click listener and a confirm
 * status, and keeps them in step through a bit mask of pending changes. The constructor maps the
 * layout's views into fields, wraps four clickable views in numbered callbacks and marks
 * everything dirty. Setters store a value, set its bit and request a rebind. executeBindings later
 * takes and clears the mask under the object's lock and updates only what the bits ask for. Clicks
 * go through _internalCallbackOnClick, which reads the current listener at click time.
 */
package com.kakao.selka.databinding;

import android.view.View;

import com.kakao.selka.BR;
import com.kakao.selka.R;

public class ActivityPreviewProfileBinding extends android.databinding.ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps view ids to slots 5 through 18 of the bindings array; slots 0 through 4 are filled
     * without this table and are exactly the views whose tags the constructor clears afterwards.
     */
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.preview_dummy_bottom, 5);
        sViewsWithIds.put(R.id.preview_top_box, 6);
        sViewsWithIds.put(R.id.preview_bg_holder, 7);
        sViewsWithIds.put(R.id.preview_bg, 8);
        sViewsWithIds.put(R.id.preview_dimmed_bg, 9);
        sViewsWithIds.put(R.id.preview_background_profilecon, 10);
        sViewsWithIds.put(R.id.preview_bottom_box, 11);
        sViewsWithIds.put(R.id.preview_guide_position, 12);
        sViewsWithIds.put(R.id.preview_status_message_box, 13);
        sViewsWithIds.put(R.id.preview_status_message_line, 14);
        sViewsWithIds.put(R.id.preview_status_message, 15);
        sViewsWithIds.put(R.id.preview_top, 16);
        sViewsWithIds.put(R.id.preview_profile_group, 17);
        sViewsWithIds.put(R.id.preview_front_profilecon, 18);
    }
    // views
    public final com.kakao.digitalitem.image.lib.AnimatedItemImageView previewBackgroundProfilecon;
    public final android.widget.ImageView previewBg;
    public final android.widget.FrameLayout previewBgHolder;
    public final android.widget.RelativeLayout previewBottomBox;
    public final android.widget.ImageButton previewBtnBack;
    public final com.kakao.selka.common.widget.StatefulImageButton previewBtnConList;
    public final com.kakao.selka.common.widget.IconButton previewBtnConfirm;
    public final android.view.View previewDimmedBg;
    public final android.widget.LinearLayout previewDummyBottom;
    public final com.kakao.digitalitem.image.lib.AnimatedItemImageView previewFrontProfilecon;
    public final android.support.v4.widget.Space previewGuidePosition;
    public final com.kakao.selka.preview.ProfileContentLayout previewProfileContent;
    public final android.widget.FrameLayout previewProfileGroup;
    public final android.widget.RelativeLayout previewRoot;
    public final android.widget.TextView previewStatusMessage;
    public final android.widget.LinearLayout previewStatusMessageBox;
    public final android.view.View previewStatusMessageLine;
    public final android.widget.FrameLayout previewTop;
    public final android.widget.FrameLayout previewTopBox;
    // variables
    private com.kakao.selka.activity.PreviewProfileActivity.ConfirmStatus mConfirmStatus;
    /**
     * One listener serves all four clickable views; it is read when a click happens, so replacing
     * it needs no view update, only a non-null value to take effect.
     */
    private android.view.View.OnClickListener mListener;
    // listeners
    private final android.view.View.OnClickListener mCallback19;
    private final android.view.View.OnClickListener mCallback18;
    private final android.view.View.OnClickListener mCallback21;
    private final android.view.View.OnClickListener mCallback20;
    // Dirty flag
    private   long mDirtyFlags = -1;

    public ActivityPreviewProfileBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Fills 19 slots, one per view in the layout, and the casts below rely on each slot
        // holding the view type declared for its field.
        final Object[] bindings = mapBindings(bindingComponent, root, 19, sIncludes, sViewsWithIds);
        this.previewBackgroundProfilecon = (com.kakao.digitalitem.image.lib.AnimatedItemImageView) bindings[10];
        this.previewBg = (android.widget.ImageView) bindings[8];
        this.previewBgHolder = (android.widget.FrameLayout) bindings[7];
        this.previewBottomBox = (android.widget.RelativeLayout) bindings[11];
        this.previewBtnBack = (android.widget.ImageButton) bindings[2];
        // Clearing the tag once the view has been mapped leaves the view's tag free for other use;
        // the same is done for the other slot 0 to 4 views.
        this.previewBtnBack.setTag(null);
        this.previewBtnConList = (com.kakao.selka.common.widget.StatefulImageButton) bindings[1];
        this.previewBtnConList.setTag(null);
        this.previewBtnConfirm = (com.kakao.selka.common.widget.IconButton) bindings[3];
        this.previewBtnConfirm.setTag(null);
        this.previewDimmedBg = (android.view.View) bindings[9];
        this.previewDummyBottom = (android.widget.LinearLayout) bindings[5];
        this.previewFrontProfilecon = (com.kakao.digitalitem.image.lib.AnimatedItemImageView) bindings[18];
        this.previewGuidePosition = (android.support.v4.widget.Space) bindings[12];
        this.previewProfileContent = (com.kakao.selka.preview.ProfileContentLayout) bindings[4];
        this.previewProfileContent.setTag(null);
        this.previewProfileGroup = (android.widget.FrameLayout) bindings[17];
        this.previewRoot = (android.widget.RelativeLayout) bindings[0];
        this.previewRoot.setTag(null);
        this.previewStatusMessage = (android.widget.TextView) bindings[15];
        this.previewStatusMessageBox = (android.widget.LinearLayout) bindings[13];
        this.previewStatusMessageLine = (android.view.View) bindings[14];
        this.previewTop = (android.widget.FrameLayout) bindings[16];
        this.previewTopBox = (android.widget.FrameLayout) bindings[6];
        setRootTag(root);
        // listeners
        mCallback19 = new android.databinding.generated.callback.OnClickListener(this, 2);
        mCallback18 = new android.databinding.generated.callback.OnClickListener(this, 1);
        mCallback21 = new android.databinding.generated.callback.OnClickListener(this, 4);
        mCallback20 = new android.databinding.generated.callback.OnClickListener(this, 3);
        // Makes the first executeBindings pass attach the click callbacks and set up the confirm
        // button, even before any variable is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Plain assignment replaces the initial -1; bit 0x4 means full refresh, while
                // setters add 0x1 for the listener and 0x2 for the confirm status.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit means executeBindings has not yet consumed a change; it clears the mask
            // to zero at its start.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Returns false for variable ids other than the two handled here; a value of the wrong
        // type for a known id throws ClassCastException from the cast.
        switch (variableId) {
            case BR.listener :
                setListener((android.view.View.OnClickListener) variable);
                break;
            case BR.confirmStatus :
                setConfirmStatus((com.kakao.selka.activity.PreviewProfileActivity.ConfirmStatus) variable);
                break;
            default:
                variableSet = false;
                break;
            }
        return variableSet;
    }

    public void setListener(android.view.View.OnClickListener listener) {
        this.mListener = listener;
        synchronized(this) {
            // Bit 0x1 is never tested in executeBindings, so a new listener only triggers an empty
            // pass; clicks pick it up directly from mListener.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.listener);
        super.requestRebind();
    }
    public android.view.View.OnClickListener getListener() {
        return mListener;
    }
    public void setConfirmStatus(com.kakao.selka.activity.PreviewProfileActivity.ConfirmStatus confirmStatus) {
        this.mConfirmStatus = confirmStatus;
        synchronized(this) {
            // Bit 0x2 falls under the 0x6 mask in executeBindings, which recomputes the confirm
            // button's label, background, shadow and icon.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.confirmStatus);
        super.requestRebind();
    }
    public com.kakao.selka.activity.PreviewProfileActivity.ConfirmStatus getConfirmStatus() {
        return mConfirmStatus;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked (the constructor passes 0 to the superclass), so there
        // is never a field change to react to.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking a copy and zeroing the shared mask inside the lock means a setter called
            // while this pass runs sets fresh bits for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.view.View.OnClickListener listener = mListener;
        java.lang.String confirmTextLabel = null;
        android.graphics.drawable.Drawable confirmBtnBackground = null;
        android.graphics.drawable.Drawable iconSrcConfirmOrLogin = null;
        com.kakao.selka.activity.PreviewProfileActivity.ConfirmStatus confirmStatus = mConfirmStatus;
        boolean confirmStatusLogin = false;
        android.graphics.drawable.Drawable iconConImagePostion = null;
        android.graphics.drawable.Drawable iconCheckIcon = null;
        boolean confirmStatusApplyOn = false;
        int conFirmBtnTextColorRadius = 0;

        // Runs when the confirm status changed or on full invalidation; a listener change alone,
        // bit 0x1, skips this block.
        if ((dirtyFlags & 0x6L) != 0) {

                // read ConfirmStatus.LOGIN
                confirmStatusLogin = com.kakao.selka.activity.PreviewProfileActivity.ConfirmStatus.LOGIN.equals(confirmStatus);
                // read ConfirmStatus.APPLY_ON
                confirmStatusApplyOn = com.kakao.selka.activity.PreviewProfileActivity.ConfirmStatus.APPLY_ON.equals(confirmStatus);
            // Calling equals on the enum constants makes a null status count as neither LOGIN nor
            // APPLY_ON, so it gets the non-login, non-applied look.
            if((dirtyFlags & 0x6L) != 0) {
                // For LOGIN, bit 0x100 gates the login icon lookup below; otherwise bit 0x80 gates
                // the check icon lookup, so only one icon drawable is loaded per pass.
                if(confirmStatusLogin) {
                        dirtyFlags |= 0x100L;
                        dirtyFlags |= 0x1000L;
                }
                else {
                        dirtyFlags |= 0x80L;
                        dirtyFlags |= 0x800L;
                }
            }
            if((dirtyFlags & 0x6L) != 0) {
                if(confirmStatusApplyOn) {
                        dirtyFlags |= 0x10L;
                        dirtyFlags |= 0x40L;
                }
                else {
                        dirtyFlags |= 0x8L;
                        dirtyFlags |= 0x20L;
                }
            }
                // Only the non-login path reaches here with 0x80 set; the bits added are not
                // tested later, so iconCheckIcon below depends only on confirmStatusApplyOn.
                if((dirtyFlags & 0x80L) != 0) {
                    if(confirmStatusApplyOn) {
                            dirtyFlags |= 0x400L;
                    }
                    else {
                            dirtyFlags |= 0x200L;
                    }
                }
                // read confirmStatus.LOGIN ? @string/common_login : @string/preview_apply
                confirmTextLabel = confirmStatusLogin ? previewBtnConfirm.getResources().getString(R.string.common_login) : previewBtnConfirm.getResources().getString(R.string.preview_apply);
                // read confirmStatus.APPLY_ON ? @drawable/btn_done_select : @drawable/btn_done
                confirmBtnBackground = confirmStatusApplyOn ? android.databinding.DynamicUtil.getDrawableFromResource(previewBtnConfirm, R.drawable.btn_done_select) : android.databinding.DynamicUtil.getDrawableFromResource(previewBtnConfirm, R.drawable.btn_done);
                // read confirmStatus.APPLY_ON ? 0 : 3
                conFirmBtnTextColorRadius = confirmStatusApplyOn ? 0 : 3;
        }
        // Loads the check icon only when the status is not LOGIN, choosing icon_ok_02 for APPLY_ON
        // and icon_ok_01 otherwise, including for a null status.
        if ((dirtyFlags & 0x80L) != 0) {

                // read confirmStatus.APPLY_ON ? @drawable/icon_ok_02 : @drawable/icon_ok_01
                iconCheckIcon = confirmStatusApplyOn ? android.databinding.DynamicUtil.getDrawableFromResource(previewBtnConfirm, R.drawable.icon_ok_02) : android.databinding.DynamicUtil.getDrawableFromResource(previewBtnConfirm, R.drawable.icon_ok_01);
        }
        // Reached only when the status is LOGIN, so the ternary always yields icon_login here.
        if ((dirtyFlags & 0x100L) != 0) {

                // read confirmStatus.LOGIN ? @drawable/icon_login : null
                iconConImagePostion = confirmStatusLogin ? android.databinding.DynamicUtil.getDrawableFromResource(previewBtnConfirm, R.drawable.icon_login) : null;
        }
        // Example: for LOGIN, the label is common_login, the background is btn_done, the shadow
        // radius is 3 and the icon is icon_login. For a null status, the label is preview_apply
        // with btn_done, radius 3 and icon_ok_01.
        if ((dirtyFlags & 0x6L) != 0) {
                if(confirmStatusLogin) {
                    // read confirmStatus.LOGIN ? @drawable/icon_login : check icon
                    iconSrcConfirmOrLogin = iconConImagePostion;
                }
                else {
                    iconSrcConfirmOrLogin = iconCheckIcon;
                }
        }
        // Callbacks are attached only on full invalidation, which the constructor triggers; they
        // never change, because each one reads mListener at click time.
        if ((dirtyFlags & 0x4L) != 0) {

            this.previewBtnBack.setOnClickListener(mCallback19);
            this.previewBtnConList.setOnClickListener(mCallback18);
            this.previewBtnConfirm.setOnClickListener(mCallback20);
            this.previewProfileContent.setOnClickListener(mCallback21);
        }
        // Example: for APPLY_ON, the confirm button gets btn_done_select, shadow radius 0, the
        // preview_apply label and the icon_ok_02 icon.
        if ((dirtyFlags & 0x6L) != 0) {

            android.databinding.adapters.ViewBindingAdapter.setBackground(this.previewBtnConfirm, confirmBtnBackground);
            android.databinding.adapters.TextViewBindingAdapter.setShadowRadius(this.previewBtnConfirm, conFirmBtnTextColorRadius);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.previewBtnConfirm, confirmTextLabel);
            com.kakao.selka.common.widget.IconButton.setIconSrc(this.previewBtnConfirm, iconSrcConfirmOrLogin);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId, android.view.View callbackArg_0) {
        // All four cases forward to the same listener with the clicked view, so the listener must
        // tell the views apart by the view it receives; an unknown id does nothing.
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                android.view.View.OnClickListener listener = mListener;
                // listener != null
                boolean listenerJavaLangObjectNull = false;



                // The field is copied to a local first so that the null check and the call use the
                // same listener even if setListener runs on another thread meanwhile.
                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {




                    listener.onClick(callbackArg_0);
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                android.view.View.OnClickListener listener = mListener;
                // listener != null
                boolean listenerJavaLangObjectNull = false;



                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {




                    listener.onClick(callbackArg_0);
                }
                break;
            }
            case 3: {
                // localize variables for thread safety
                android.view.View.OnClickListener listener = mListener;
                // listener != null
                boolean listenerJavaLangObjectNull = false;



                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {




                    listener.onClick(callbackArg_0);
                }
                break;
            }
            case 4: {
                // localize variables for thread safety
                android.view.View.OnClickListener listener = mListener;
                // listener != null
                boolean listenerJavaLangObjectNull = false;



                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {




                    listener.onClick(callbackArg_0);
                }
                break;
            }
        }
    }

    public static ActivityPreviewProfileBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        // Uses the default binding component; the parent only supplies layout parameters unless
        // attachToRoot is true.
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static ActivityPreviewProfileBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return android.databinding.DataBindingUtil.<ActivityPreviewProfileBinding>inflate(inflater, com.kakao.selka.R.layout.activity_preview_profile, root, attachToRoot, bindingComponent);
    }
    public static ActivityPreviewProfileBinding inflate(android.view.LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static ActivityPreviewProfileBinding inflate(android.view.LayoutInflater inflater, android.databinding.DataBindingComponent bindingComponent) {
        // Inflates with no parent, so the root view gets no parent layout parameters, and then
        // checks its tag through bind.
        return bind(inflater.inflate(com.kakao.selka.R.layout.activity_preview_profile, null, false), bindingComponent);
    }
    public static ActivityPreviewProfileBinding bind(android.view.View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static ActivityPreviewProfileBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        // The root view's tag must name this layout, otherwise binding fails with a
        // RuntimeException that shows the tag it found.
        if (!"layout/activity_preview_profile_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityPreviewProfileBinding(bindingComponent, view);
    }
}
