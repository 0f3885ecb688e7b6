/*
 * Base for the preview screens. It tracks whether the user is logged in with a talk profile and
 * uses that state to decide what the confirm button does. initialize() must run before
 * initializeData(), onResume() and onDestroy(), because those use the managers and the network
 * receiver that it creates. The profile is fetched again on every resume and on every reconnect.
 * Each result reaches the subclass through getUsersTalkSuccess or getUsersTalkFail, and
 * mLoginStatus is updated first. mTalkProfile and mLoginStatus are saved with the instance state
 * and restored in initializeData(); the remaining helpers bind the status text, background,
 * profile media and profilecon views.
 */
package com.kakao.selka.activity;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.kakao.digitalitem.image.lib.AnimatedItemImageLoader;
import com.kakao.digitalitem.image.lib.AnimatedItemImageView;
import com.kakao.selka.MainApplication;
import com.kakao.selka.R;
import com.kakao.selka.api.CzCallback;
import com.kakao.selka.api.CzServerException;
import com.kakao.selka.api.model.TalkProfile;
import com.kakao.selka.common.NetworkReceiver;
import com.kakao.selka.common.dialog.AlertDialogFragment;
import com.kakao.selka.common.dialog.WaitingDialog;
import com.kakao.selka.manager.AppController;
import com.kakao.selka.manager.UserManager;
import com.kakao.selka.preview.ProfileCon.ProfileCon;
import com.kakao.selka.preview.ProfileContentLayout;
import com.kakao.selka.util.GlideUtil;
import com.kakao.selka.util.KageImageUrl;
import com.kakao.selka.util.ProfileImageDownloader;
import com.kakao.selka.util.Util;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.LogoutResponseCallback;

import java.io.File;

public abstract class PreviewBaseActivity extends BaseAppcompatActivity implements View.OnClickListener, NetworkReceiver.NetworkConnectionListener {

    /**
     * Bundle keys; the login state is stored as the enum name so that valueOf can read it back.
     */
    private static final String STATE_TALK_PROFILE = "state talk profile";
    private static final String STATE_LOGIN_STATE = "state login state";

    protected UserManager mUserManager;
    protected AppController mController;

    /**
     * Only read in talkOpen here; when true, talkOpen shows the update toast and does not try
     * startTalkProfile.
     */
    protected boolean mNeedTalkUpdate = false;
    private BroadcastReceiver mNetworkReceiver;
    protected TalkProfile mTalkProfile;

    /**
     * Starts at Not, so pressing confirm before any profile has been fetched leads to login().
     */
    protected LoginStatus mLoginStatus = LoginStatus.Not;

    private static final int LOGIN_REQUEST_CODE = 200;

    /**
     * Status text length limits for the three font size tiers in setStatusMessage.
     */
    private static final int STATUS_MESSAGE_COUNT_20 = 20;
    private static final int STATUS_MESSAGE_COUNT_40 = 40;
    private static final String TAG_NOT_TALK_USER = "tag not talk user";

    /**
     * Each value selects one branch in clickConfirm: Not logs in, NotTalkUser shows the relogin
     * dialog, Login applies.
     */
    protected enum LoginStatus {
        Login, NotTalkUser, Not
    }

    /**
     * The receiver is registered before the managers exist, so a connectivity broadcast that calls
     * getUsersTalk needs mUserManager to have been assigned by then.
     */
    protected void initialize() {
        registerNetworkReceiver();

        mController = new AppController();
        mUserManager = new UserManager();
    }

    /**
     * If a profile is restored, the subclass gets it at once so it can rebind without waiting for
     * the network. The fetch in onResume then notifies again only if the fetched profile is not
     * equal to it.
     */
    protected void initializeData(Bundle savedInstanceState) {
        mTalkProfile = getSavedTalkProfile(savedInstanceState);
        setLoginStatus(getSavedLoginState(savedInstanceState));

        if( mTalkProfile != null ) getUsersTalkSuccess(mTalkProfile);
    }

    /**
     * A null bundle or a missing key gives Not; a present value was written by mLoginStatus.name()
     * in onSaveInstanceState.
     */
    private LoginStatus getSavedLoginState(Bundle savedInstanceState) {
        return (savedInstanceState != null && savedInstanceState.containsKey(STATE_LOGIN_STATE)) ?
                LoginStatus.valueOf(savedInstanceState.getString(STATE_LOGIN_STATE)) : LoginStatus.Not;
    }

    /**
     * Returns null when there is no saved profile, so initializeData skips the success hook.
     */
    private TalkProfile getSavedTalkProfile(Bundle savedInstanceState) {
        return (savedInstanceState != null && savedInstanceState.containsKey(STATE_TALK_PROFILE)) ?
                (TalkProfile) savedInstanceState.getParcelable(STATE_TALK_PROFILE) : null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetches on each resume, including after returning from the login screen.
        getUsersTalk();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mController.cancelAll();
        mUserManager.cancelAll();
        unregisterNetworkReceiver();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Written before super so that both values are in the bundle the framework keeps.
        outState.putParcelable(STATE_TALK_PROFILE, mTalkProfile);
        outState.putString(STATE_LOGIN_STATE, mLoginStatus.name());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets the layout extend under the status bar, only on API 21 and later.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    private void registerNetworkReceiver() {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mNetworkReceiver = new NetworkReceiver(PreviewBaseActivity.this);
        // Connectivity broadcasts reach this activity through its NetworkConnectionListener
        // methods.
        registerReceiver(mNetworkReceiver, intentFilter);
    }

    private void unregisterNetworkReceiver() {
        // The null check covers an activity that never called initialize().
        if (mNetworkReceiver != null) unregisterReceiver(mNetworkReceiver);
    }

    @Override
    public void onNetworkConnected() {
        // Retries the profile fetch whenever the connection returns.
        getUsersTalk();
    }

    @Override
    public void onNetworkDisconnected() {
    }

    abstract protected void getUsersTalkSuccess(TalkProfile talkProfile);

    abstract protected void getUsersTalkFail(final Exception error);

    protected void getUsersTalk() {
        // When offline, the status drops to Not without calling either hook, and mTalkProfile
        // keeps its old value.
        if( !MainApplication.getInstance().isAvailableNetworkWithToast() ) {
            setLoginStatus(LoginStatus.Not);
        } else {
            mUserManager.getUsersTalk(new CzCallback<TalkProfile>() {
                @Override
                public void onSuccess(final TalkProfile talkProfile) {
                    // Any profile means logged in, also after the network was lost and came back.
                    // An unchanged profile does not notify the subclass again.
                    if (talkProfile != null) setLoginStatus(LoginStatus.Login);
                    if (talkProfile != null && !talkProfile.equals(mTalkProfile)) {
                        mTalkProfile = talkProfile;
                        getUsersTalkSuccess(talkProfile);
                    }
                }

                @Override
                public void onFailed(final Exception error) {
                    // Cleared so that a later success with the same profile counts as new and
                    // reaches the subclass again.
                    mTalkProfile = null;
                    // -30001: the account is not a KakaoTalk user
                    if( error instanceof CzServerException && ((CzServerException) error).code() == CzServerException.NOT_TALK_USER ) {
                        setLoginStatus(LoginStatus.NotTalkUser);
                    } else {
                        // Any other failure shows an error toast and is treated as logged out.
                        showErrorToast(error, false);
                        setLoginStatus(LoginStatus.Not);
                    }

                    // Called after the status is set for both failure kinds, so the subclass
                    // already sees NotTalkUser or Not.
                    getUsersTalkFail(error);
                }
            });
        }
    }

    /**
     * The font tier follows the text length. For example, 20 characters gives 24sp, 35 gives 22sp
     * and 41 gives 18sp. getDimension returns pixels, hence COMPLEX_UNIT_PX.
     */
    protected void setStatusMessage(final ViewGroup statusMessageBox, final TextView statusMessage, final String status) {
        if (!TextUtils.isEmpty(status)) {
            Resources resources = getResources();
            if( status.length() <= STATUS_MESSAGE_COUNT_20 )        statusMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.preview_status_font_24sp));
            else if( status.length() <= STATUS_MESSAGE_COUNT_40 )   statusMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.preview_status_font_22sp));
            else                                                    statusMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.preview_status_font_18sp));
            statusMessageBox.setVisibility(View.VISIBLE);
            statusMessage.setText(status);
        } else {
            // A null or empty status hides the box and leaves the old text in the TextView.
            statusMessageBox.setVisibility(View.GONE);
        }
    }

    protected void setBackgroundImage(final ImageView previewBg, final String backgroundUrl) {
        // Cleared first so an earlier image does not stay when the URL is blank or the Glide check
        // fails, and a load still running is cancelled.
        Glide.clear(previewBg);
        previewBg.setImageDrawable(null);
        if (!Util.stringIsBlank(backgroundUrl) && GlideUtil.check(this) ) {
            Glide.with(this)
                    .load(backgroundUrl)
                    .placeholder(null)
                    .centerCrop()
                    .into(previewBg);
        }
    }

    protected void setProfileImage(final ProfileContentLayout profileContent, final String profileImageUrl) {
        // The old media is cleared first, so an invalid URL leaves the content empty instead of
        // showing the previous profile.
        profileContent.setMediaInfo(null);

        final KageImageUrl kageImageUrl = KageImageUrl.create(profileImageUrl);
        if (kageImageUrl.isValid()) {
            ProfileImageDownloader imageDownloader = new ProfileImageDownloader(new ProfileImageDownloader.PostExecutor() {
                @Override
                public void postExecute(final File file) {
                    // The download finishes asynchronously, so the result is dropped if the
                    // activity was destroyed in the meantime.
                    if( !isDestroyed() ) {
                        // The second argument is true only when the URL type is IMAGE.
                        profileContent.setFile(file, kageImageUrl.getType().equals(KageImageUrl.Type.IMAGE));
                        profileContent.videoStart(false);
                    }
                }
            });
            imageDownloader.execute(kageImageUrl.getProfileURL());
        }
    }

    /**
     * Both views are cancelled, cleared and hidden first, then at most one is shown. That happens
     * only for a profilecon other than NONE that is downloaded and has a valid file. The front or
     * background view is chosen by item position, animated items go through
     * AnimatedItemImageLoader and others through Glide. If the Glide check fails, the chosen view
     * stays visible but empty.
     */
    protected void setProfileCon(AnimatedItemImageView backgroundProfileCon, AnimatedItemImageView frontProfileCon, final ProfileCon profileCon) {
        AnimatedItemImageLoader.getInstance().cancelLoadingImage(backgroundProfileCon);
        AnimatedItemImageLoader.getInstance().cancelLoadingImage(frontProfileCon);

        frontProfileCon.setAnimatedImage(null);
        backgroundProfileCon.setAnimatedImage(null);

        frontProfileCon.setImageDrawable(null);
        backgroundProfileCon.setImageDrawable(null);

        frontProfileCon.setVisibility(View.GONE);
        backgroundProfileCon.setVisibility(View.GONE);

        if( profileCon != ProfileCon.NONE && profileCon.isDownloaded() && profileCon.isValidFile() ) {
            if( profileCon.isItemPositionFront() ) {
                frontProfileCon.setVisibility(View.VISIBLE);
                if( profileCon.isAnimated() )                   AnimatedItemImageLoader.getInstance().loadImage(frontProfileCon, profileCon.getLocalPath());
                else if( GlideUtil.check(this) )  Glide.with(this).load(profileCon.getLocalPath()).into(frontProfileCon);
            } else {
                backgroundProfileCon.setVisibility(View.VISIBLE);
                if( profileCon.isAnimated() )                   AnimatedItemImageLoader.getInstance().loadImage(backgroundProfileCon, profileCon.getLocalPath());
                else if( GlideUtil.check(this) )  Glide.with(this).load(profileCon.getLocalPath()).into(backgroundProfileCon);
            }
        }
    }

    @Override
    public void onClick(final View v) {
        // Clicks on other view ids are ignored.
        switch (v.getId()) {
            case R.id.preview_btn_back:
                finish();
                break;
            case R.id.preview_btn_confirm:
                clickConfirm();
                break;
        }
    }

    /**
     * Routes the confirm button by the current login status.
     */
    private void clickConfirm() {
        if( mLoginStatus == LoginStatus.Not )             login();
        else if( mLoginStatus == LoginStatus.NotTalkUser ) showNotTalkUser();
        else if( mLoginStatus == LoginStatus.Login )       apply();
    }

    /**
     * The positive button logs out first and then starts login again; the negative button just
     * closes the dialog.
     */
    protected void showNotTalkUser() {
        new AlertDialogFragment.Builder(this)
                .setTitle(R.string.preview_account_title)
                .setMessage(R.string.preview_not_talk_user_message)
                .setPositiveButtonLabel(R.string.preview_account_relogin)
                .setNegativeButtonLabel(R.string.popup_skip_login_negative)
                .create()
                .setNegativeClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout(new CzCallback<Void>() {
                            @Override
                            public void onSuccess(final Void aVoid) {
                                login();
                            }
                        });
                    }
                })
                .show(getSupportFragmentManager(), TAG_NOT_TALK_USER);
    }

    /**
     * Whether the service logout succeeds or fails, the same steps follow: the profile is cleared,
     * getUsersTalkFail(null) is called, then the SDK logout runs. The waiting dialog is closed and
     * callback is called only when the SDK logout completes. mLoginStatus is not changed here.
     */
    protected void logout(final CzCallback<Void> callback) {
        WaitingDialog.showWaitingDialog(PreviewBaseActivity.this, false);
        mUserManager.logoutService(new CzCallback<Void>() {
            @Override
            public void onSuccess(final Void aVoid) {
                mTalkProfile = null;
                getUsersTalkFail(null);
                UserManagement.requestLogout(new LogoutResponseCallback() {
                    @Override
                    public void onCompleteLogout() {
                        WaitingDialog.cancelWaitingDialog();
                        callback.onSuccess(null);
                    }
                });
            }

            @Override
            public void onFailed(Exception e) {
                mTalkProfile = null;
                getUsersTalkFail(null);
                UserManagement.requestLogout(new LogoutResponseCallback() {
                    @Override
                    public void onCompleteLogout() {
                        WaitingDialog.cancelWaitingDialog();
                        callback.onSuccess(null);
                    }
                });
            }
        });
    }

    /**
     * Only shows the waiting dialog; completeApply closes it and moves on to talkOpen.
     */
    protected void apply() {
        showWaitingDialog();
    }

    protected void completeApply() {
        cancelWaitingDialog();

        talkOpen();
    }

    /**
     * If startTalkProfile returns false, the same update toast is shown as for mNeedTalkUpdate.
     */
    protected void talkOpen() {
        if( mNeedTalkUpdate ) {
            showToast(R.string.preview_need_updated_talk);
            return;
        }

        if( !startTalkProfile() )   showToast(R.string.preview_need_updated_talk);
    }

    protected void broadCasetUpdateProfile() {
        // Sent only when a profile is known and the target package passes verifyApplication.
        // setPackage limits delivery to that package.
        if( mTalkProfile != null && Util.verifyApplication(PreviewBaseActivity.this, "com.kakao.talk") ) {
            Intent intent = new Intent("com.kakao.talk.intent.action.UPDATE_PROFILE");
            intent.setPackage("com.kakao.talk");
            intent.putExtra("email", mTalkProfile.getEmail());
            sendBroadcast(intent);
        }
    }

    protected void login() {
        startLoginActivity(LOGIN_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the login request is handled: RESULT_OK refetches the profile, RESULT_CANCELED
        // calls the empty loginFail hook, and any other result is ignored.
        if(requestCode == LOGIN_REQUEST_CODE && resultCode == RESULT_OK) {
            loginSuccess();

        } else if(requestCode == LOGIN_REQUEST_CODE && resultCode == RESULT_CANCELED) {
            loginFail();
        }
    }

    protected void loginSuccess() {
        getUsersTalk();
    }

    protected void loginFail() {
    }

    /**
     * The single place where this class writes mLoginStatus, so subclasses can override it to
     * react to changes.
     */
    protected void setLoginStatus(final LoginStatus status) {
        mLoginStatus = status;
    }
}
