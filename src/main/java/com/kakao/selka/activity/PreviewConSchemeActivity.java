package com.kakao.selka.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.kakao.selka.R;
import com.kakao.selka.api.CzCallback;
import com.kakao.selka.api.model.TalkProfile;
import com.kakao.selka.common.CzAnalytics;
import com.kakao.selka.common.dialog.AlertDialogFragment;
import com.kakao.selka.manager.ServiceManager;
import com.kakao.selka.util.L;
import com.kakao.selka.util.Util;

public class PreviewConSchemeActivity extends PreviewProfileActivity {

    /**
     * Intent extra key for the expected account email.
     */
    private static final String EMAIL = "email";
    private static final String FRAGMENT_TAG_DIFFERENT_ACCOUNTS = "fragment_tag_different_accounts";
    /**
     * mSchemeEmail comes from the intent; mTalkEmail is the email of the last fetched profile and
     * is reset to null on every failure.
     */
    private String mSchemeEmail, mTalkEmail;

    @Override
    protected void initialize() {
        super.initialize();

        // finish() does not return from this method, so the method returns right after it.
        if( !schemeCheck(getIntent()) ) {
            Toast.makeText(PreviewConSchemeActivity.this, "invalid call", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // On the first app start, login is started right away instead of waiting for the confirm
        // button.
        if( ServiceManager.isFirstCheezStart(getApplication()) ) {
            login();
        }
    }

    /**
     * Returns true only for scheme talkcheez with host profilecon. The email check here shows a
     * popup only if a profile email is already known; otherwise it runs again from
     * getUsersTalkSuccess.
     */
    private boolean schemeCheck(final Intent intent) {
        final Uri uri = intent.getData();
        L.d("schemecheck %s", uri);
        if(uri != null && TextUtils.equals("talkcheez", uri.getScheme()) && TextUtils.equals("profilecon", uri.getHost())) {
            CzAnalytics.event("open_scheme", "profilecon");

            mSchemeEmail = intent.getStringExtra(EMAIL);

            L.d("scheme %s %s", uri, mSchemeEmail);

            checkEmail();

            return true;
        }
        return false;
    }

    @Override
    protected void getUsersTalkSuccess(final TalkProfile talkProfile) {
        super.getUsersTalkSuccess(talkProfile);

        L.d("getUsersTalkSuccess %s", talkProfile);

        // Reacting only to a changed email stops repeated fetches of the same profile from
        // reopening the popup.
        if( !TextUtils.equals(mTalkEmail, talkProfile.getEmail()) ) {
            mTalkEmail = talkProfile.getEmail();
            checkEmail();
        }
    }

    @Override
    protected void getUsersTalkFail(Exception error) {
        super.getUsersTalkFail(error);
        mTalkEmail = null;

        L.d("getUsersTalkFail %s %s", mLoginStatus, error);
        // Works because the base sets NotTalkUser before calling this hook. The popup needs a
        // non-blank scheme email.
        if( mLoginStatus.equals(LoginStatus.NotTalkUser) && !Util.stringIsBlank(mSchemeEmail) ) showDifferentAccountPopup();
    }

    private void checkEmail() {
        L.d("checkEmail scheme: %s %s, users/talk: %s", mSchemeEmail, Util.stringIsBlank(mSchemeEmail), mTalkEmail);
        // For example, scheme a@x and profile b@x show the popup, while a blank value on either
        // side shows nothing.
        if( !Util.stringIsBlank(mSchemeEmail) && !Util.stringIsBlank(mTalkEmail) && !TextUtils.equals(mTalkEmail, mSchemeEmail) ) {
            showDifferentAccountPopup();
        }
    }

    private void showDifferentAccountPopup() {
        // The tag lookup stops a second copy from stacking when both the success and failure paths
        // ask for the popup.
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_DIFFERENT_ACCOUNTS);
        if(fragment == null) {
            new AlertDialogFragment.Builder(PreviewConSchemeActivity.this)
                    .setType(AlertDialogFragment.IconType.WARNING)
                    .setTitle(R.string.preview_account_title)
                    .setMessage(R.string.preview_different_accounts_message)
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
                    .show(getSupportFragmentManager(), FRAGMENT_TAG_DIFFERENT_ACCOUNTS);
        }
    }

    @Override
    protected void apply() {
        showWaitingDialog();
        mFinishedApplyProfile = true;
        applyProfileCon();
    }

    @Override
    protected void talkOpen() {
        finish();
    }
}
