/*
 * Binds the settings screen layout to three variables (a shared click listener, a login flag and a
 * profile) and pushes their values into views. The constructor maps the inflated tree into a
 * 30-slot array, caches views by slot, clears the tags on bound views and calls invalidateAll to
 * schedule the first pass. Each setter stores its value, ORs its own bit into mDirtyFlags
 * (listener 0x1, login 0x2, profile 0x4) and requests a rebind. executeBindings later takes and
 * clears those bits under the lock and updates only the views whose inputs changed. The static
 * inflate and bind methods build instances from the activity_settings layout.
 */
package com.kakao.selka.databinding;

import android.databinding.DynamicUtil;

import com.kakao.selka.BR;
import com.kakao.selka.R;

public class ActivitySettingsBinding extends android.databinding.ViewDataBinding {
    
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    
    /**
     * Slots for views that have IDs but no binding expressions, numbered 15 to 29; slots 0 to 14
     * are the views found through their binding tags, whose tags the constructor clears.
     */
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.contents, 15);
        sViewsWithIds.put(R.id.newNotice, 16);
        sViewsWithIds.put(R.id.settings_alarm_button, 17);
        sViewsWithIds.put(R.id.alarmText, 18);
        sViewsWithIds.put(R.id.settings_location_button, 19);
        sViewsWithIds.put(R.id.settings_location_text, 20);
        sViewsWithIds.put(R.id.modeAutoSave, 21);
        sViewsWithIds.put(R.id.silentSnap, 22);
        sViewsWithIds.put(R.id.recordAudio, 23);
        sViewsWithIds.put(R.id.settings_version, 24);
        sViewsWithIds.put(R.id.settings_help_button, 25);
        sViewsWithIds.put(R.id.settings_question_button, 26);
        sViewsWithIds.put(R.id.settings_contract_button, 27);
        sViewsWithIds.put(R.id.appbar, 28);
        sViewsWithIds.put(R.id.toolbar, 29);
    }
    // views
    public final android.widget.TextView alarmText;
    public final android.support.design.widget.AppBarLayout appbar;
    public final android.support.v4.widget.NestedScrollView contents;
    public final android.widget.FrameLayout itemAgreements;
    public final android.widget.FrameLayout itemAnswer;
    public final android.widget.FrameLayout itemHelp;
    public final android.widget.RelativeLayout itemLocation;
    public final android.widget.RelativeLayout itemNotice;
    public final android.widget.RelativeLayout itemNotification;
    public final android.widget.Button login;
    private final android.support.design.widget.CoordinatorLayout mboundView0;
    private final android.widget.TextView mboundView2;
    private final android.widget.TextView mboundView3;
    private final android.support.v4.widget.Space mboundView4;
    public final android.support.v7.widget.SwitchCompat modeAutoSave;
    public final android.widget.ImageView newNotice;
    public final com.kakao.selka.preview.ProfileContentLayout profileContent;
    public final android.support.v7.widget.SwitchCompat recordAudio;
    public final android.widget.FrameLayout settingsAccountLogout;
    public final android.widget.FrameLayout settingsAccountQuit;
    public final android.widget.LinearLayout settingsAccountRegion;
    public final android.widget.ImageView settingsAlarmButton;
    public final android.widget.ImageView settingsContractButton;
    public final android.widget.ImageView settingsHelpButton;
    public final android.widget.ImageView settingsLocationButton;
    public final android.widget.TextView settingsLocationText;
    public final android.widget.ImageView settingsQuestionButton;
    public final android.widget.TextView settingsVersion;
    public final android.support.v7.widget.SwitchCompat silentSnap;
    public final android.support.v7.widget.Toolbar toolbar;
    // variables
    private android.view.View.OnClickListener mListener;
    private java.lang.Boolean mIsLogined;
    private com.kakao.selka.api.model.TalkProfile mProfile;
    /**
     * Starts with every bit set, so hasPendingBindings is true even before the constructor's
     * invalidateAll narrows the flags to 0x8.
     */
    private long mDirtyFlags = -1L;

    public ActivitySettingsBinding(android.databinding.DataBindingComponent bindingComponent, android.view.View root) {
        super(bindingComponent, root, 0);
        // The slot count of 30 must be the highest index in sViewsWithIds (29) plus one, or the
        // toolbar slot would fall outside the array.
        final Object[] bindings = mapBindings(bindingComponent, root, 30, sIncludes, sViewsWithIds);
        this.alarmText = (android.widget.TextView) bindings[18];
        this.appbar = (android.support.design.widget.AppBarLayout) bindings[28];
        this.contents = (android.support.v4.widget.NestedScrollView) bindings[15];
        this.itemAgreements = (android.widget.FrameLayout) bindings[11];
        this.itemAgreements.setTag(null);
        this.itemAnswer = (android.widget.FrameLayout) bindings[10];
        this.itemAnswer.setTag(null);
        this.itemHelp = (android.widget.FrameLayout) bindings[9];
        this.itemHelp.setTag(null);
        this.itemLocation = (android.widget.RelativeLayout) bindings[8];
        this.itemLocation.setTag(null);
        this.itemNotice = (android.widget.RelativeLayout) bindings[6];
        this.itemNotice.setTag(null);
        this.itemNotification = (android.widget.RelativeLayout) bindings[7];
        this.itemNotification.setTag(null);
        this.login = (android.widget.Button) bindings[5];
        this.login.setTag(null);
        this.mboundView0 = (android.support.design.widget.CoordinatorLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.widget.TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (android.support.v4.widget.Space) bindings[4];
        this.mboundView4.setTag(null);
        this.modeAutoSave = (android.support.v7.widget.SwitchCompat) bindings[21];
        this.newNotice = (android.widget.ImageView) bindings[16];
        this.profileContent = (com.kakao.selka.preview.ProfileContentLayout) bindings[1];
        this.profileContent.setTag(null);
        this.recordAudio = (android.support.v7.widget.SwitchCompat) bindings[23];
        this.settingsAccountLogout = (android.widget.FrameLayout) bindings[13];
        this.settingsAccountLogout.setTag(null);
        this.settingsAccountQuit = (android.widget.FrameLayout) bindings[14];
        this.settingsAccountQuit.setTag(null);
        this.settingsAccountRegion = (android.widget.LinearLayout) bindings[12];
        this.settingsAccountRegion.setTag(null);
        this.settingsAlarmButton = (android.widget.ImageView) bindings[17];
        this.settingsContractButton = (android.widget.ImageView) bindings[27];
        this.settingsHelpButton = (android.widget.ImageView) bindings[25];
        this.settingsLocationButton = (android.widget.ImageView) bindings[19];
        this.settingsLocationText = (android.widget.TextView) bindings[20];
        this.settingsQuestionButton = (android.widget.ImageView) bindings[26];
        this.settingsVersion = (android.widget.TextView) bindings[24];
        this.silentSnap = (android.support.v7.widget.SwitchCompat) bindings[22];
        this.toolbar = (android.support.v7.widget.Toolbar) bindings[29];
        setRootTag(root);
        // Schedules the first full pass so views reflect the initial values: null listener, logged
        // out, no profile.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is a bit that no setter uses; each mask tested in executeBindings (0x9, 0xa,
                // 0xc) includes it, so this one bit makes every block run.
                mDirtyFlags = 0x8L;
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
        // Returns false for any id other than listener, isLogined or profile, so the caller can
        // tell the variable does not belong to this layout; a value of the wrong type throws
        // ClassCastException from the cast.
        boolean variableSet = true;
        switch (variableId) {
            case BR.listener :
                setListener((android.view.View.OnClickListener) variable);
                break;
            case BR.isLogined :
                setIsLogined((java.lang.Boolean) variable);
                break;
            case BR.profile :
                setProfile((com.kakao.selka.api.model.TalkProfile) variable);
                break;
            default:
                variableSet = false;
                break;
        }
        return variableSet;
    }

    /**
     * Views change only on the later executeBindings pass; this only records the value, marks bit
     * 0x1 and notifies property observers.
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
    /**
     * Bit 0x2; null is accepted and is rendered the same as false.
     */
    public void setIsLogined(java.lang.Boolean IsLogined) {
        this.mIsLogined = IsLogined;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.isLogined);
        super.requestRebind();
    }
    public java.lang.Boolean getIsLogined() {
        return mIsLogined;
    }
    /**
     * Bit 0x4; a null profile leaves the nickname, email and image URL null in the next pass.
     */
    public void setProfile(com.kakao.selka.api.model.TalkProfile Profile) {
        this.mProfile = Profile;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.profile);
        super.requestRebind();
    }
    public com.kakao.selka.api.model.TalkProfile getProfile() {
        return mProfile;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and clearing under the lock means a setter that runs during the pass sets fresh
        // bits and triggers another pass rather than being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int isLoginedGoneVisible = 0;
        java.lang.String profileNickname = null;
        java.lang.String profileEmail = null;
        int isLoginedLoginText = 0;
        android.view.View.OnClickListener Listener = mListener;
        // Boolean.TRUE.equals turns null into false, so an unset login state renders as logged
        // out; the boxed result is never null.
        java.lang.Boolean isLogined = java.lang.Boolean.TRUE.equals(mIsLogined);
        com.kakao.selka.api.model.TalkProfile profile = mProfile;
        java.lang.String profileProfileImageUrl = null;
        int isLoginedVisibleGone = 0;

        // 0xa is the login bit 0x2 plus the full-invalidate bit 0x8.
        if ((dirtyFlags & 0xaL) != 0) {
            if ((dirtyFlags & 0xaL) != 0) {
                if (isLogined) {
                        dirtyFlags |= 0x20L;
                        dirtyFlags |= 0x80L;
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x10L;
                        dirtyFlags |= 0x40L;
                        dirtyFlags |= 0x100L;
                }
            }
                // Example: logged in gives the login button the settings_button_go_talkprofile
                // text, shows views 2 and 3 and the account region, and hides spacer 4; logged out
                // gives login_kakao_login and the reverse visibilities.
                if (isLogined != null) {
                    // read isLogined ? @string/settings_button_go_talkprofile : @string/login_kakao_login
                    isLoginedLoginText = ((isLogined) ? (R.string.settings_button_go_talkprofile) : (R.string.login_kakao_login));
                    // read isLogined ? View.GONE : View.VISIBLE
                    isLoginedGoneVisible = ((isLogined) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
                    // read isLogined ? View.VISIBLE : View.GONE
                    isLoginedVisibleGone = ((isLogined) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                }
        }
        // 0xc is the profile bit 0x4 plus the full-invalidate bit 0x8.
        if ((dirtyFlags & 0xcL) != 0) {



                // With no profile, null texts and a null image URL are passed on below.
                if (profile != null) {
                    // read profile.nickname
                    profileNickname = profile.getNickname();
                    // read profile.email
                    profileEmail = profile.getEmail();
                    // read profile.profileImageUrl
                    profileProfileImageUrl = profile.getProfileImageUrl();
                }
        }
        // 0x9 is the listener bit plus 0x8; one listener serves all nine rows and buttons, so it
        // must tell them apart by the clicked view.
        if ((dirtyFlags & 0x9L) != 0) {

            this.itemAgreements.setOnClickListener(Listener);
            this.itemAnswer.setOnClickListener(Listener);
            this.itemHelp.setOnClickListener(Listener);
            this.itemLocation.setOnClickListener(Listener);
            this.itemNotice.setOnClickListener(Listener);
            this.itemNotification.setOnClickListener(Listener);
            this.login.setOnClickListener(Listener);
            this.settingsAccountLogout.setOnClickListener(Listener);
            this.settingsAccountQuit.setOnClickListener(Listener);
        }
        if ((dirtyFlags & 0xaL) != 0) {

            // setText here takes the string resource id chosen above, not a literal string.
            this.login.setText(isLoginedLoginText);
            this.mboundView2.setVisibility(isLoginedVisibleGone);
            this.mboundView3.setVisibility(isLoginedVisibleGone);
            this.mboundView4.setVisibility(isLoginedGoneVisible);
            // The account region shares the visibility of the nickname and email views, so logout
            // and quit rows appear only when logged in.
            this.settingsAccountRegion.setVisibility(isLoginedVisibleGone);
        }
        if ((dirtyFlags & 0xcL) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, profileNickname);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView3, profileEmail);
            // Image loading is handed to SettingsActivity.updateProfileImage, which receives the
            // URL (possibly null) and the profile_none drawable as its extra argument.
            com.kakao.selka.activity.SettingsActivity.updateProfileImage(this.profileContent, profileProfileImageUrl, DynamicUtil.getDrawableFromResource(profileContent, R.drawable.profile_none));
        }
    }
    public static ActivitySettingsBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    /**
     * DataBindingUtil inflates the layout and picks the binding class for it; the cast assumes
     * activity_settings maps to this class.
     */
    public static ActivitySettingsBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return (ActivitySettingsBinding)android.databinding.DataBindingUtil.inflate(inflater, com.kakao.selka.R.layout.activity_settings, root, attachToRoot, bindingComponent);
    }
    public static ActivitySettingsBinding inflate(android.view.LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static ActivitySettingsBinding inflate(android.view.LayoutInflater inflater, android.databinding.DataBindingComponent bindingComponent) {
        // Inflates with no parent, so layout params from a parent are not applied, then goes
        // through bind for the tag check.
        return bind(inflater.inflate(com.kakao.selka.R.layout.activity_settings, null, false), bindingComponent);
    }
    public static ActivitySettingsBinding bind(android.view.View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static ActivitySettingsBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        // The root must carry the tag "layout/activity_settings_0"; any other view, including one
        // with a null tag, throws RuntimeException.
        if (!"layout/activity_settings_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivitySettingsBinding(bindingComponent, view);
    }
}
