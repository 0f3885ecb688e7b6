/*
 * Binds the camera screen's view tree to six variables: one shared click listener and five
 * booleans for immersive mode, animated-shot availability and three new-content badges. Each
 * setter stores its value, sets one bit in mDirtyFlags and asks for a rebind. executeBindings then
 * takes and clears those bits under the object lock and updates only the listeners and
 * visibilities those bits cover. The animated-shot toggle depends on two variables: it is GONE
 * when animated shots are unavailable, and otherwise takes the same visibility as the filter,
 * function and sticker containers, which hide in immersive mode. Static inflate and bind methods
 * create instances from the activity_camera layout.
 */
package com.kakao.selka.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.DynamicUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.Converters;
import android.support.v4.widget.Space;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.kakao.selka.BR;
import com.kakao.selka.R;
import com.kakao.selka.activity.CameraActivity;
import com.kakao.selka.camera.widget.CameraOverlayView;
import com.kakao.selka.camera.widget.CameraPreview;
import com.kakao.selka.camera.widget.FlashButton;
import com.kakao.selka.camera.widget.ShutterButton;
import com.kakao.selka.camera.widget.TimerButton;

public class ActivityCameraBinding extends ViewDataBinding {

    /**
     * No included layouts, so mapBindings has no nested bindings to create.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps ids of views that take no binding expression to slots 18 to 28 of the bindings array.
     * The views the bindings write to sit in slots 0 to 17, which is why mapBindings is asked for
     * 29 slots.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.camera, 18);
        sViewsWithIds.put(R.id.preview, 19);
        sViewsWithIds.put(R.id.overlay, 20);
        sViewsWithIds.put(R.id.controlsMain, 21);
        sViewsWithIds.put(R.id.space, 22);
        sViewsWithIds.put(R.id.controlsSub, 23);
        sViewsWithIds.put(R.id.controls, 24);
        sViewsWithIds.put(R.id.containers, 25);
        sViewsWithIds.put(R.id.panels, 26);
        sViewsWithIds.put(R.id.actions, 27);
        sViewsWithIds.put(R.id.shutter, 28);
    }
    // views
    public final RelativeLayout actions;
    public final ImageButton album;
    public final CheckBox animatedShot;
    public final FrameLayout camera;
    public final FrameLayout containers;
    public final FrameLayout controls;
    public final LinearLayout controlsMain;
    public final LinearLayout controlsSub;
    public final ImageButton filter;
    public final FrameLayout filters;
    public final FlashButton flash;
    public final FrameLayout functions;
    public final ImageButton guideProfile;
    // variables
    private boolean mCanAnimatedShot;
    /**
     * Dirty bits: 0x1 listener, 0x2 immersiveMode, 0x4 hasNewFilter, 0x8 canAnimatedShot, 0x10
     * hasNewNotice, 0x20 hasNewSticker, 0x40 rebind everything. Higher bits only appear on the
     * local copy inside executeBindings. The starting value -1 keeps hasPendingBindings true until
     * the constructor resets the field through invalidateAll.
     */
    private long mDirtyFlags = -1;
    private boolean mHasNewFilter;
    private boolean mHasNewNotice;
    private boolean mHasNewSticker;
    private boolean mImmersiveMode;
    private View.OnClickListener mListener;
    /**
     * Private views: only executeBindings touches them, and it only sets the badge visibilities.
     */
    private final FrameLayout rootContainer;
    private final ImageView hasNewStickerBadge;
    private final ImageView hasNewFilterBadge;
    private final ImageView hasNewNoticeBadge;
    public final ImageButton more;
    public final CameraOverlayView overlay;
    public final FrameLayout panels;
    public final CameraPreview preview;
    public final ImageButton profile;
    public final ImageButton setting;
    public final ShutterButton shutter;
    public final Space space;
    public final ImageButton sticker;
    public final FrameLayout stickers;
    public final ImageButton switcher;
    public final TimerButton timer;

    public ActivityCameraBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Walks root once and returns its views indexed by slot. Each cast below must match the
        // view type at that slot in the layout, or construction fails with ClassCastException.
        final Object[] bindings = mapBindings(bindingComponent, root, 29, sIncludes, sViewsWithIds);
        this.actions = (RelativeLayout) bindings[27];
        this.album = (ImageButton) bindings[2];
        // Bound views carry a layout tag that mapBindings used to find them, and it is cleared
        // once the view is stored. Views reached through sViewsWithIds keep their tags.
        this.album.setTag(null);
        this.animatedShot = (CheckBox) bindings[17];
        this.animatedShot.setTag(null);
        this.camera = (FrameLayout) bindings[18];
        this.containers = (FrameLayout) bindings[25];
        this.controls = (FrameLayout) bindings[24];
        this.controlsMain = (LinearLayout) bindings[21];
        this.controlsSub = (LinearLayout) bindings[23];
        this.filter = (ImageButton) bindings[16];
        this.filter.setTag(null);
        this.filters = (FrameLayout) bindings[14];
        this.filters.setTag(null);
        this.flash = (FlashButton) bindings[6];
        this.flash.setTag(null);
        this.functions = (FrameLayout) bindings[1];
        this.functions.setTag(null);
        this.guideProfile = (ImageButton) bindings[3];
        this.guideProfile.setTag(null);
        this.rootContainer = (FrameLayout) bindings[0];
        this.rootContainer.setTag(null);
        this.hasNewStickerBadge = (ImageView) bindings[12];
        this.hasNewStickerBadge.setTag(null);
        this.hasNewFilterBadge = (ImageView) bindings[15];
        this.hasNewFilterBadge.setTag(null);
        this.hasNewNoticeBadge = (ImageView) bindings[9];
        this.hasNewNoticeBadge.setTag(null);
        this.more = (ImageButton) bindings[10];
        this.more.setTag(null);
        this.overlay = (CameraOverlayView) bindings[20];
        this.panels = (FrameLayout) bindings[26];
        this.preview = (CameraPreview) bindings[19];
        this.profile = (ImageButton) bindings[4];
        this.profile.setTag(null);
        this.setting = (ImageButton) bindings[8];
        this.setting.setTag(null);
        this.shutter = (ShutterButton) bindings[28];
        this.space = (Space) bindings[22];
        this.sticker = (ImageButton) bindings[13];
        this.sticker.setTag(null);
        this.stickers = (FrameLayout) bindings[11];
        this.stickers.setTag(null);
        this.switcher = (ImageButton) bindings[5];
        this.switcher.setTag(null);
        this.timer = (TimerButton) bindings[7];
        this.timer.setTag(null);
        setRootTag(root);
        // Marks everything dirty so the first executeBindings sets listeners, tints and every
        // visibility, not only what a setter touched.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs. Every mask tested in executeBindings (0x42, 0x44, 0x4a,
            // 0x50, 0x60, 0x41, 0x40) contains 0x40, so any setter bits this drops are still
            // covered.
            mDirtyFlags = 0x40L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True while any bit is set, including the initial -1, until executeBindings clears
            // the field.
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns false for ids this layout does not declare. Passing null for one of the boolean
        // variables fails on unboxing with NullPointerException, and a value of the wrong type
        // throws ClassCastException.
        boolean variableSet = true;
        switch(variableId) {
            case BR.canAnimatedShot:
                setCanAnimatedShot((Boolean) variable);
                break;
            case BR.hasNewFilter:
                setHasNewFilter((Boolean) variable);
                break;
            case BR.hasNewNotice:
                setHasNewNotice((Boolean) variable);
                break;
            case BR.hasNewSticker:
                setHasNewSticker((Boolean) variable);
                break;
            case BR.immersiveMode:
                setImmersiveMode((Boolean) variable);
                break;
            case BR.listener:
                setListener((View.OnClickListener) variable);
                break;
            default:
                variableSet = false;
        }
        return variableSet;
    }

    public void setListener(View.OnClickListener listener) {
        // The field is written outside the lock; only the dirty bit is guarded, and
        // executeBindings reads the field after taking the bits. Every setter below follows this
        // pattern with its own bit, and marks dirty even when the value is unchanged.
        this.mListener = listener;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        // Reports the change to property-change observers of this binding, then asks
        // ViewDataBinding to schedule executeBindings.
        notifyPropertyChanged(BR.listener);
        super.requestRebind();
    }
    public View.OnClickListener getListener() {
        return mListener;
    }

    public void setImmersiveMode(boolean immersiveMode) {
        this.mImmersiveMode = immersiveMode;
        synchronized (this) {
            // Bit 0x2 drives the three container visibilities and, through mask 0x4a, the
            // animated-shot toggle.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.immersiveMode);
        super.requestRebind();
    }
    public boolean getImmersiveMode() {
        return mImmersiveMode;
    }

    public void setHasNewFilter(boolean hasNewFilter) {
        this.mHasNewFilter = hasNewFilter;
        synchronized (this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.hasNewFilter);
        super.requestRebind();
    }
    public boolean getHasNewFilter() {
        return mHasNewFilter;
    }

    public void setCanAnimatedShot(boolean canAnimatedShot) {
        this.mCanAnimatedShot = canAnimatedShot;
        synchronized (this) {
            // Bit 0x8 only affects the animated-shot toggle.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.canAnimatedShot);
        super.requestRebind();
    }
    public boolean getCanAnimatedShot() {
        return mCanAnimatedShot;
    }

    public void setHasNewNotice(boolean hasNewNotice) {
        this.mHasNewNotice = hasNewNotice;
        synchronized (this) {
            // Bit 0x10 only affects the notice badge.
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(BR.hasNewNotice);
        super.requestRebind();
    }
    public boolean getHasNewNotice() {
        return mHasNewNotice;
    }

    public void setHasNewSticker(boolean hasNewSticker) {
        this.mHasNewSticker = hasNewSticker;
        synchronized (this) {
            // Bit 0x20 only affects the sticker badge.
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(BR.hasNewSticker);
        super.requestRebind();
    }
    public boolean getHasNewSticker() {
        return mHasNewSticker;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable objects are watched, so only the setters and invalidateAll cause a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Taking and clearing the bits together under the lock means a setter called while the
            // views are updated sets fresh bits and schedules another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        final View.OnClickListener listener = mListener;
        final boolean immersiveMode = mImmersiveMode;
        final boolean hasNewFilter = mHasNewFilter;
        // The zero defaults equal View.VISIBLE, so a visibility this pass does not recompute reads
        // as visible.
        int hasNewFilterVisibility = 0;
        final boolean canAnimatedShot = mCanAnimatedShot;
        final boolean hasNewNotice = mHasNewNotice;
        final boolean hasNewSticker = mHasNewSticker;
        int hasNewStickerVisibility = 0;
        int animatedShotVisibility = 0;
        int filtersVisibility = 0;
        boolean animatedShotHidden = false;
        int hasNewNoticeVisibility = 0;

        // Mask 0x42: immersiveMode changed, or a full rebind.
        if ((dirtyFlags & 0x42L) != 0) {
                // The bits set in this and the following branches only mark, on the local copy,
                // which side of each condition was taken.
                if ((dirtyFlags & 0x842L) != 0) {
                        if (immersiveMode) {
                            dirtyFlags |= 0x4000L;
                        }
                        else {
                            dirtyFlags |= 0x2000L;
                        }
                }
            // Example: setImmersiveMode(true) alone gives dirtyFlags 0x2, so filtersVisibility
            // becomes GONE and the filters, functions and stickers containers hide.
            filtersVisibility = immersiveMode ? View.GONE : View.VISIBLE;
        }
        if ((dirtyFlags & 0x44L) != 0) {
                if ((dirtyFlags & 0x44L) != 0) {
                        if (hasNewFilter) {
                            dirtyFlags |= 0x100L;
                        }
                        else {
                            dirtyFlags |= 0x80L;
                        }
                }
            // true shows the filter badge; false uses GONE, so the badge takes no layout space.
            hasNewFilterVisibility = hasNewFilter ? View.VISIBLE : View.GONE;
        }
        if ((dirtyFlags & 0x4aL) != 0) {
            // Mask 0x4a includes 0x2 as well as 0x8, because the toggle's final visibility also
            // depends on immersiveMode.
            animatedShotHidden = !canAnimatedShot;
            if ((dirtyFlags & 0x4aL) != 0) {
                    // When the toggle may be shown, bit 0x800 requests the immersive-mode
                    // visibility, which the block further down computes.
                    if (animatedShotHidden) {
                        dirtyFlags |= 0x1000L;
                    }
                    else {
                        dirtyFlags |= 0x800L;
                    }
            }
        }
        if ((dirtyFlags & 0x50L) != 0) {
                if ((dirtyFlags & 0x50L) != 0) {
                        if (hasNewNotice) {
                            dirtyFlags |= 0x10000L;
                        }
                        else {
                            dirtyFlags |= 0x8000L;
                        }
                }
            // true shows the notice badge, false removes it with GONE.
            hasNewNoticeVisibility = hasNewNotice ? View.VISIBLE : View.GONE;
        }
        if ((dirtyFlags & 0x60L) != 0) {
                if ((dirtyFlags & 0x60L) != 0) {
                        if (hasNewSticker) {
                            dirtyFlags |= 0x400L;
                        }
                        else {
                            dirtyFlags |= 0x200L;
                        }
                }
            // true shows the sticker badge, false removes it with GONE.
            hasNewStickerVisibility = hasNewSticker ? View.VISIBLE : View.GONE;
        }
        // a shown animated shot toggle follows the immersive mode visibility
        if ((dirtyFlags & 0x800L) != 0) {
            // Example: only setCanAnimatedShot(true) ran, so dirtyFlags is 0x8 and the 0x42 block
            // was skipped, leaving filtersVisibility at its VISIBLE default. Bit 0x800 recomputes
            // it here, so in immersive mode the toggle still gets GONE. The three containers are
            // not updated, because writing them still needs mask 0x42.
            if ((dirtyFlags & 0x842L) != 0) {
                    if (immersiveMode) {
                        dirtyFlags |= 0x4000L;
                    }
                    else {
                        dirtyFlags |= 0x2000L;
                    }
            }
            filtersVisibility = immersiveMode ? View.GONE : View.VISIBLE;
        }
        if ((dirtyFlags & 0x4aL) != 0) {
                    // Unavailable animated shots force GONE; otherwise the toggle matches the
                    // containers. Example: canAnimatedShot true with immersiveMode false gives
                    // VISIBLE, and with immersiveMode true gives GONE.
                    animatedShotVisibility = animatedShotHidden ? View.GONE : filtersVisibility;
        }
        // Mask 0x41: listener changed, or a full rebind. The same listener goes to ten buttons, so
        // it has to tell them apart by the View it receives; animatedShot and shutter get no
        // listener here. A null listener clears the click handlers.
        if ((dirtyFlags & 0x41L) != 0) {

                    this.album.setOnClickListener(listener);
                    this.filter.setOnClickListener(listener);
                    this.flash.setOnClickListener(listener);
                    this.guideProfile.setOnClickListener(listener);
                    this.more.setOnClickListener(listener);
                    this.profile.setOnClickListener(listener);
                    this.setting.setOnClickListener(listener);
                    this.sticker.setOnClickListener(listener);
                    this.switcher.setOnClickListener(listener);
                    this.timer.setOnClickListener(listener);
        }
        // Tints depend on no variable, so they are applied only on a full rebind. Each button gets
        // the selector_button_tint_state color, converted to a ColorStateList and passed to
        // CameraActivity.setTintList.
        if ((dirtyFlags & 0x40L) != 0) {

                    CameraActivity.setTintList(this.album, Converters.convertColorToColorStateList(DynamicUtil.getColorFromResource(this.album, R.color.selector_button_tint_state)));
                    CameraActivity.setTintList(this.flash, Converters.convertColorToColorStateList(DynamicUtil.getColorFromResource(this.flash, R.color.selector_button_tint_state)));
                    CameraActivity.setTintList(this.guideProfile, Converters.convertColorToColorStateList(DynamicUtil.getColorFromResource(this.guideProfile, R.color.selector_button_tint_state)));
                    CameraActivity.setTintList(this.more, Converters.convertColorToColorStateList(DynamicUtil.getColorFromResource(this.more, R.color.selector_button_tint_state)));
                    CameraActivity.setTintList(this.profile, Converters.convertColorToColorStateList(DynamicUtil.getColorFromResource(this.profile, R.color.selector_button_tint_state)));
                    CameraActivity.setTintList(this.setting, Converters.convertColorToColorStateList(DynamicUtil.getColorFromResource(this.setting, R.color.selector_button_tint_state)));
                    CameraActivity.setTintList(this.switcher, Converters.convertColorToColorStateList(DynamicUtil.getColorFromResource(this.switcher, R.color.selector_button_tint_state)));
        }
        if ((dirtyFlags & 0x4aL) != 0) {

                    // Written whenever canAnimatedShot, immersiveMode or a full rebind is dirty,
                    // since mask 0x4a covers all three.
                    this.animatedShot.setVisibility(animatedShotVisibility);
        }
        if ((dirtyFlags & 0x42L) != 0) {

                    // The three containers always share one visibility value.
                    this.filters.setVisibility(filtersVisibility);
                    this.functions.setVisibility(filtersVisibility);
                    this.stickers.setVisibility(filtersVisibility);
        }
        if ((dirtyFlags & 0x60L) != 0) {

                    // Each badge is written only when its own bit or a full rebind is dirty.
                    this.hasNewStickerBadge.setVisibility(hasNewStickerVisibility);
        }
        if ((dirtyFlags & 0x44L) != 0) {

                    this.hasNewFilterBadge.setVisibility(hasNewFilterVisibility);
        }
        if ((dirtyFlags & 0x50L) != 0) {

                    this.hasNewNoticeBadge.setVisibility(hasNewNoticeVisibility);
        }
    }

    public static ActivityCameraBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Uses the process-wide default DataBindingComponent.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static ActivityCameraBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates activity_camera, attaching to root only when attachToRoot is
        // true, and returns the binding for the inflated root.
        return DataBindingUtil.<ActivityCameraBinding>inflate(inflater, R.layout.activity_camera, root, attachToRoot, bindingComponent);
    }
    public static ActivityCameraBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    public static ActivityCameraBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Inflates without a parent, so the root element's layout params are not resolved against
        // a container, then binds the result through the tag check below.
        return bind(inflater.inflate(R.layout.activity_camera, null, false), bindingComponent);
    }
    public static ActivityCameraBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    public static ActivityCameraBinding bind(View view, DataBindingComponent bindingComponent) {
        // The layout's root tag identifies it. Any other view, including one whose tag is null,
        // throws RuntimeException instead of having its views cast into the wrong slots.
        if (!"layout/activity_camera_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityCameraBinding(bindingComponent, view);
    }
}
