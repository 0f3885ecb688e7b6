/*
 * Builds the settings screen and keeps its switches, account rows and profile header in step with
 * stored preferences and login state. onCreate reads AppPreferences once to set the version text,
 * notice badge and three switches; onStart and updateView re-read login state each time the screen
 * becomes visible and, when logged in, fetch the talk profile into the binding. Switch changes
 * write preferences directly, except that turning on auto-save or audio recording goes through a
 * runtime permission check whose outcome onRequestPermissionsResult writes back. Logout and
 * account deletion both end in resetProfiles, which clears the bound profile and the preview
 * content.
 */
package com.kakao.selka.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.databinding.BindingAdapter;
import android.databinding.DataBindingUtil;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import com.kakao.selka.MainApplication;
import com.kakao.selka.R;
import com.kakao.selka.api.CzCallback;
import com.kakao.selka.api.CzServerException;
import com.kakao.selka.api.model.TalkProfile;
import com.kakao.selka.common.AppPreferences;
import com.kakao.selka.common.CzAnalytics;
import com.kakao.selka.common.dialog.WaitingDialog;
import com.kakao.selka.databinding.ActivitySettingsBinding;
import com.kakao.selka.manager.UserManager;
import com.kakao.selka.preview.ProfileContentLayout;
import com.kakao.selka.util.IntentUtils;
import com.kakao.selka.util.KageImageUrl;
import com.kakao.selka.util.L;
import com.kakao.selka.util.ProfileImageDownloader;
import com.kakao.selka.util.SettingUtils;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.LogoutResponseCallback;

public class SettingsActivity extends BaseAppcompatActivity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Result code for the login screen; onActivityResult ignores it because onStart runs again on
     * return and refreshes the login state.
     */
    private final static int REQ_LOGIN = 1000;
    /**
     * Ties the storage permission request started by the auto-save switch to its result in
     * onRequestPermissionsResult.
     */
    private final static int REQUEST_CODE_PERMISSION_EXTRENAL_STORAGE = 1001;
    /**
     * Ties the audio permission request started by the record-audio switch to its result in
     * onRequestPermissionsResult.
     */
    private final static int REQUEST_CODE_PERMISSION_RECORD_AUDIO = 1002;
    /**
     * Result code for the account deletion screen; a RESULT_OK reply clears the shown profile.
     */
    private static final int REQUEST_SIGNOUT = 2000;

    /**
     * Login state cached by updateView; onClick reads it to choose between opening the talk
     * profile and starting login.
     */
    private boolean isLogin;

    private ActivitySettingsBinding mBinding;

    private AppPreferences mAppPreferences;
    private UserManager mUserManager;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActivitySettingsBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_settings);
        mBinding = binding;
        mBinding.setListener(this);

        setSupportActionBar(binding.toolbar);
        // Fades the app bar as the content scrolls, down to half opacity once the scroll reaches
        // the toolbar's minimum height.
        mBinding.contents.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (nestedScrollView, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            int minHeight = binding.toolbar.getMinimumHeight();
            // With a minimum height of 112 and scrollY 56, alpha is 56 / 112 / 2 = 0.25 and the
            // app bar shows at 0.75; from scrollY 112 upward it stays at 0.5.
            float alpha = Math.min(minHeight, scrollY) / (float)minHeight / 2f;
            float appbarAlpha = scrollY > 0 ? 1f - alpha : 1f;

            ViewCompat.setAlpha(binding.appbar, appbarAlpha);
        });

        mUserManager = new UserManager();
        mAppPreferences = MainApplication.getInstance().getAppPreferences();

        // Version TEXT
        String version;
        if (!TextUtils.equals("release", "release")) {
            version = "1.2.4(37).release";
        } else {
            version = "1.2.4";
        }

        final CharSequence text;
        // When the stored release check flag is set, the version text is underlined and becomes
        // clickable to open the store; otherwise it only shows the version and gets no click
        // listener here.
        if (mAppPreferences.readAppReleaseVersionCheck()) {
            text = new SpannableString(getString(R.string.settings_version_update, version));
            ((SpannableString) text).setSpan(new UnderlineSpan(), 0, text.length(), 0);
            mBinding.settingsVersion.setOnClickListener(this);
        } else {
            text = getString(R.string.settings_version_newer, version);
        }
        mBinding.settingsVersion.setText(text);

        // INVISIBLE rather than GONE keeps the badge's space in the layout when there are no
        // notices.
        mBinding.newNotice.setVisibility(mAppPreferences.readNoticeCount() > 0 ? View.VISIBLE : View.INVISIBLE);

        // Each switch is set from its preference before the listener is attached, so restoring the
        // stored state does not fire onCheckedChanged.
        SwitchCompat autoSaveSwitch = mBinding.modeAutoSave;
        autoSaveSwitch.setChecked(mAppPreferences.readAutoSave());
        autoSaveSwitch.setOnCheckedChangeListener(this);

        SwitchCompat silentSnapSwitch = mBinding.silentSnap;
        // The silent switch is on only for SNAP_MODE_SILENT; any other stored mode shows it off.
        silentSnapSwitch.setChecked(mAppPreferences.readSnapMode() == AppPreferences.SNAP_MODE_SILENT);
        silentSnapSwitch.setOnCheckedChangeListener(this);

        SwitchCompat recordAudioSwitch = mBinding.recordAudio;
        recordAudioSwitch.setChecked(mAppPreferences.readRecordAudio());
        recordAudioSwitch.setOnCheckedChangeListener(this);
    }

    @Override protected void onStart() {
        super.onStart();

        // Runs on every return to the screen, including after login or deletion screens, so the
        // header and account rows match the current login state.
        boolean isLogined = UserManager.isLoginned();
        mBinding.setIsLogined(isLogined);

        if (!isLogined) {
            // Logged out, the profile preview loses its placeholder and media so no previous
            // user's content stays visible.
            mBinding.profileContent.setHolder(null);
            mBinding.profileContent.setMediaInfo(null);
        }
        updateView();
    }

    @Override protected void onResume() {
        super.onResume();

        CzAnalytics.screen("Setting");
        // Preview video plays only while the screen is in the foreground; onPause stops it.
        mBinding.profileContent.videoStart(false);
    }

    @Override protected void onPause() {
        super.onPause();

        mBinding.profileContent.videoStop();
    }

    @Override protected void onStop() {
        super.onStop();
        // Cancels requests made through this screen's UserManager once it is no longer visible.
        mUserManager.cancelAll();
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_EXTRENAL_STORAGE: {
                // An empty grantResults, which happens when the request is interrupted, counts as
                // denied.
                boolean isSuccess = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                mAppPreferences.putAutoSave(isSuccess);
                // Revert state forcibly if not granted
                mBinding.modeAutoSave.setOnCheckedChangeListener(null);
                mBinding.modeAutoSave.setChecked(isSuccess);
                mBinding.modeAutoSave.setOnCheckedChangeListener(this);
                break;
            }
            case REQUEST_CODE_PERMISSION_RECORD_AUDIO: {
                // Same handling as storage: the stored flag and the switch both end up equal to
                // the grant result.
                boolean isSuccess = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                mAppPreferences.putRecordAudio(isSuccess);
                // Revert state forcibly if not granted
                mBinding.recordAudio.setOnCheckedChangeListener(null);
                mBinding.recordAudio.setChecked(isSuccess);
                mBinding.recordAudio.setOnCheckedChangeListener(this);
            }
        }
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login:
                // isLogin comes from the last updateView call, not a fresh check.
                if (isLogin) {
                    goTalkProfile();
                } else if (MainApplication.getInstance().isAvailableNetworkWithToast()) {
                    goLogin();
                }
                break;
            case R.id.itemNotice:
                if (MainApplication.getInstance().isAvailableNetworkWithToast()) {
                    // Storing the last notice id as read before opening the list is what lets the
                    // new-notice badge state move on.
                    mAppPreferences.putNoticeId(mAppPreferences.readNoticeLastId());
                    startActivity(IntentUtils.newNotice(this));
                }
                break;
            case R.id.itemNotification:
                startActivity(IntentUtils.newSettingNotification(this));
                break;
            case R.id.itemLocation:
                if (MainApplication.getInstance().isAvailableNetworkWithToast()) {
                    startActivity(IntentUtils.newSettingLocation(this));
                }
                break;
            case R.id.settings_version:
                if (MainApplication.getInstance().isAvailableNetworkWithToast()) {
                    // Opens the store app; if no app handles that intent, the web store page is
                    // opened instead.
                    try {
                        startActivity(IntentUtils.newMarket());
                    } catch (ActivityNotFoundException e) {
                        startActivity(IntentUtils.newMarketWeb());
                    }
                }
                break;
            case R.id.itemHelp:
                if (MainApplication.getInstance().isAvailableNetworkWithToast()) {
                    startActivity(IntentUtils.newHelp(this));
                }
                break;
            case R.id.itemAnswer:
                if (MainApplication.getInstance().isAvailableNetworkWithToast()) {
                    startActivity(IntentUtils.newAnswer(this));
                }
                break;
            case R.id.itemAgreements:
                if (MainApplication.getInstance().isAvailableNetworkWithToast()) {
                    startActivity(IntentUtils.newPolicy(this));
                }
                break;
            case R.id.settings_account_logout:
                if (MainApplication.getInstance().isAvailableNetworkWithToast()) {
                    serviceLogout();
                }
                break;
            case R.id.settings_account_quit:
                if (MainApplication.getInstance().isAvailableNetworkWithToast()) {
                    // The deletion screen answers through onActivityResult with REQUEST_SIGNOUT.
                    startActivityForResult(IntentUtils.newSignOut(this), REQUEST_SIGNOUT);
                }
                break;
        }
    }

    @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.modeAutoSave: {
                // Turning a permission-backed switch off only clears the preference; no permission
                // is revoked.
                if (!isChecked) {
                    mAppPreferences.putAutoSave(false);
                    break;
                }
                // Try grant permission
                if (checkPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, getString(R.string.common_need_permission), REQUEST_CODE_PERMISSION_EXTRENAL_STORAGE, (dialog, which) -> dialog.dismiss())) {
                    // Already own permission
                    mAppPreferences.putAutoSave(true);
                }
                break;
            }
            case R.id.silentSnap:
                // Unchecked maps to SNAP_MODE_NORMAL, so the switch only ever writes one of these
                // two modes.
                mAppPreferences.putSnapMode(isChecked ? AppPreferences.SNAP_MODE_SILENT : AppPreferences.SNAP_MODE_NORMAL);
                break;
            case R.id.recordAudio: {
                if (!isChecked) {
                    mAppPreferences.putRecordAudio(false);
                    break;
                }
                // Try grant permission
                if (checkPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, getString(R.string.common_need_permission), REQUEST_CODE_PERMISSION_RECORD_AUDIO, (dialog, which) -> dialog.dismiss())) {
                    // Already own permission
                    mAppPreferences.putRecordAudio(true);
                }
                break;
            }
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        L.d("SettingsActivity:onActivityResult: %d, %d", requestCode, resultCode);

        switch (requestCode) {
            case REQ_LOGIN:
                break;
            case REQUEST_SIGNOUT:
                // Only RESULT_OK clears the profile; a back press from the deletion screen leaves
                // the state as it was.
                if (resultCode == RESULT_OK) {
                    resetProfiles();
                }
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_setting, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_close:
                finish();
                break;
        }
        // The close item finishes the screen and still passes the selection on to the base class.
        return super.onOptionsItemSelected(item);
    }

    private void goLogin() {
        startActivityForResult(IntentUtils.newLogin(this), REQ_LOGIN);
    }

    private void goTalkProfile() {
        startTalkProfile();
    }

    /**
     * Refreshes the on/off labels and account rows from preferences and login state; logout and
     * delete rows are enabled only when logged in, and a logged-in user triggers a talk profile
     * request.
     */
    private void updateView() {
        isLogin = UserManager.isLoginned();
        SettingUtils.setOnOffState(mBinding.alarmText, mAppPreferences.readPushEnabled());
        SettingUtils.setOnOffState(mBinding.settingsLocationText, mAppPreferences.readLocationAgreed());

        mBinding.settingsAccountLogout.setEnabled(isLogin);
        mBinding.settingsAccountQuit.setEnabled(isLogin);

        if (isLogin) {
            requestUserTalk();
        } else {
            // Logged out, the login row is always clickable; logged in, it stays enabled unless
            // the profile request fails with NOT_TALK_USER.
            mBinding.login.setEnabled(true);
        }
    }

    private void setProfile(TalkProfile profile) {
        mBinding.setProfile(profile);
    }

    /**
     * Only a server error with code NOT_TALK_USER disables the login row; any other error leaves
     * it as it was.
     */
    private void setNotTalkUserState(Exception error) {
        if (error instanceof CzServerException) {
            CzServerException serverException = (CzServerException) error;
            // Not yet registered as a talk user
            if (serverException.code() == CzServerException.NOT_TALK_USER) {
                mBinding.login.setEnabled(false);
            }
        }
    }

    private void requestUserTalk() {
        mUserManager.getUsersTalk(new CzCallback<TalkProfile>() {
            @Override public void onSuccess(TalkProfile talkProfile) {
                setProfile(talkProfile);
            }

            @Override public void onFailed(Exception error) {
                // Every failure shows a toast, even when it only means the user has no talk
                // profile yet.
                showErrorToast(error, true);
                setNotTalkUserState(error);
            }
        });
    }

    /**
     * Called by data binding for views that set both imageUrl and placeHolder; an invalid URL
     * returns before the placeholder is applied.
     */
    @BindingAdapter({"imageUrl", "placeHolder"})
    public static void updateProfileImage(View view, String profileUrl, Drawable placeHolder) {
        final KageImageUrl kageUrl = KageImageUrl.create(profileUrl);
        if (!kageUrl.isValid()) {
            return;
        }

        // Only ProfileContentLayout views are filled; any other view type is left untouched.
        if (view instanceof ProfileContentLayout) {
            ProfileContentLayout contentLayout = (ProfileContentLayout) view;
            contentLayout.setHolder(placeHolder);

            final ProfileImageDownloader downloader = new ProfileImageDownloader((file) -> {
                // The second argument is true only when the URL's type is IMAGE, so other types
                // are passed as non-image media.
                contentLayout.setFile(file, kageUrl.getType().equals(KageImageUrl.Type.IMAGE));
            });
            downloader.execute(kageUrl.getProfileURL());
        }
    }

    /**
     * Clears the bound login flag and profile, scrolls back to the top and empties the preview so
     * the header shows the logged-out state.
     */
    private void resetProfiles() {
        mBinding.setIsLogined(false);
        mBinding.setProfile(null);

        mBinding.contents.scrollTo(0, 0);
        mBinding.profileContent.setHolder(null);
        mBinding.profileContent.setMediaInfo(null);
    }

    private void serviceLogout() {
        // One listener serves both dialog buttons; only the positive button logs out, and either
        // button dismisses the dialog.
        DialogInterface.OnClickListener onClickListener = (dialog, button) -> {
            switch (button) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The waiting dialog stays up on success until the SDK logout completes in
                    // kakaoLogout, and closes straight away on failure.
                    WaitingDialog.showWaitingDialog(SettingsActivity.this, false);
                    mUserManager.logoutService(new CzCallback<Void>() {
                        @Override
                        public void onSuccess(Void success) {
                            showToast(R.string.common_logout_success);
                            // resetProfiles runs before updateView so the cleared profile is in
                            // place when the rows are re-enabled from the new login state.
                            resetProfiles();
                            updateView();
                            kakaoLogout();
                        }

                        @Override
                        public void onFailed(Exception error) {
                            WaitingDialog.cancelWaitingDialog();
                            showErrorToast(error, true);
                        }
                    });
                    break;
            }
            dialog.dismiss();
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(R.string.settings_dialog_logout_msg)
                .setCancelable(true)
                .setPositiveButton(R.string.common_logout, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener);
        builder.create().show();
    }

    /**
     * Logs out of the Kakao SDK session after the service logout and closes the waiting dialog
     * opened in serviceLogout.
     */
    private void kakaoLogout() {
        UserManagement.requestLogout(new LogoutResponseCallback() {
            @Override public void onCompleteLogout() {
                WaitingDialog.cancelWaitingDialog();
                L.d("KakaoLogout success");
            }
        });
    }
}
