/*
 * Drives a login screen through the current Kakao Session: if a user is already logged in, the
 * activity finishes at once with RESULT_OK; otherwise it registers itself as the session's
 * callback. When the session opens, the access token is checked against the joined-user API. A
 * joined user has user info loaded and the activity finishes with RESULT_OK, while a user who has
 * not joined is sent to an agreements screen whose result comes back under REQ_AGREEMENT. The
 * mCheckSkip flag, read from the launching intent, makes the first close or back press show a skip
 * confirmation instead of leaving, and onDestroy detaches and closes the session.
 */
package com.kakao.selka.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.View;

import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.selka.R;
import com.kakao.selka.api.CzCallback;
import com.kakao.selka.api.CzResponse;
import com.kakao.selka.common.CzAnalytics;
import com.kakao.selka.common.dialog.AlertDialogFragment;
import com.kakao.selka.common.dialog.WaitingDialog;
import com.kakao.selka.databinding.ActivityKakaoLoginBinding;
import com.kakao.selka.manager.UserManager;
import com.kakao.selka.util.IntentUtils;
import com.kakao.selka.util.L;
import com.kakao.util.exception.KakaoException;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public class KakaoLoginActivity extends BaseAppcompatActivity implements View.OnClickListener, ISessionCallback {

    /**
     * Request code that separates the agreements screen's result from results the Kakao session
     * consumes in onActivityResult.
     */
    private static final int REQ_AGREEMENT = 1000;
    private static final String TAG_FRAGMENT_CONFIRM = "TAG_FRAGMENT_CONFIRM";
    private ActivityKakaoLoginBinding mBinding;
    private UserManager mManager;
    /**
     * True only when launched with EXTRA_FIRST_LOGIN set, and cleared once the skip confirmation
     * has been shown, so a later close or back press exits directly.
     */
    private boolean mCheckSkip;

    private Session mSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In this branch mBinding and mSession stay null, which is why onDestroy checks mSession
        // before using it.
        if (UserManager.isLoginned()) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            mBinding = DataBindingUtil.setContentView(this, R.layout.activity_kakao_login);
            mBinding.setListener(this);
            mManager = new UserManager();

            checkFirstTime();

            // The callback is added before any login starts, so onSessionOpened and
            // onSessionOpenFailed reach this activity.
            mSession = Session.getCurrentSession();
            mSession.addCallback(this);


        }

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Loading waits for the logo's next animation frame, and the cast requires ic_logo to be
        // an AnimationDrawable; an OutOfMemoryError while loading is only logged, leaving the logo
        // as it was.
        ViewCompat.postOnAnimation(mBinding.logo, new Runnable() {
            @Override
            public void run() {
                try {
                    AnimationDrawable drawable = (AnimationDrawable) ContextCompat.getDrawable(KakaoLoginActivity.this, R.drawable.ic_logo);
                    mBinding.logo.setImageDrawable(drawable);
                    drawable.start();
                } catch (OutOfMemoryError e) {
                    L.e(e);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mSession is null when onCreate took the already-logged-in branch.
        if (mSession != null) {
            mSession.removeCallback(this);
            mSession.close();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The session gets the result first, and only results it does not handle reach the
        // agreement check and super.
        if (!Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data)) {
            if (requestCode == REQ_AGREEMENT) {
                if (resultCode == Activity.RESULT_OK) {
                    CzAnalytics.eventLogin("KakaoTalk", true);
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    // Declining the agreements closes the session, so the user stays on this
                    // screen logged out.
                    mSession.close();
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment dialog = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_CONFIRM);
        // Back passes straight through when the confirmation dialog is showing or skipping no
        // longer applies; otherwise it opens the confirmation, e.g. first back press with the
        // EXTRA_FIRST_LOGIN flag shows the dialog, the next one exits.
        if ((dialog != null && dialog.isVisible())
                || !mCheckSkip) {
            super.onBackPressed();
        } else if (mCheckSkip) {
            confirmSkipLogin();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // The close button follows the same rule as back: confirm once when mCheckSkip is set,
            // else cancel.
            case R.id.kakao_login_close:
                if (mCheckSkip) {
                    confirmSkipLogin();
                } else {
                    finishWithCancel();
                }
                break;
        }
    }

    /**
     * Shared by the close button and the dialog's negative button; the caller sees
     * RESULT_CANCELED.
     */
    private void finishWithCancel() {
        CzAnalytics.event("skip_login");
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onSessionOpened() {
        requestIsJoinedKakaoUser();
    }

    @Override
    public void onSessionOpenFailed(KakaoException exception) {
        if (exception != null) {
            // A user cancellation is silent, while any other failure is logged and shown as a
            // network toast; the session is closed in both cases so a new attempt starts fresh.
            if (!exception.isCancledOperation()) {
                // The analytics call is guarded so a failure there cannot skip the logging and the
                // toast.
                try {
                    CzAnalytics.eventLogin("KakaoTalk", false);
                } catch (Exception e) {
                    L.e(e);
                }
                L.e(exception);
                showToast(R.string.common_confused_network);
            }
            if (mSession != null) {
                mSession.close();
            }
        }
    }


    private void checkFirstTime() {
        mCheckSkip = getIntent().getBooleanExtra("EXTRA_FIRST_LOGIN", false);
        L.d("KakaoLoginActivity:checkFirstTime: %b", mCheckSkip);
    }

    /**
     * Positive re-runs login by clicking the layout's login button, negative cancels the screen,
     * and the dialog cannot be dismissed any other way.
     */
    private void confirmSkipLogin() {
        AlertDialogFragment dialog = new AlertDialogFragment.Builder(this)
                .setTitle(R.string.popup_skip_title)
                .setMessage(R.string.popup_skip_message)
                .setPositiveButtonLabel(R.string.popup_skip_login_positive)
                .setNegativeButtonLabel(R.string.popup_skip_login_negative)
                .setCancelable(false)
                .create();
        dialog.setPositiveClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mBinding.kakaoLoginLogin.performClick();
            }
        });
        dialog.setNegativeClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finishWithCancel();
            }
        });

        dialog.show(getSupportFragmentManager(), TAG_FRAGMENT_CONFIRM);

        // Cleared here so that back while the dialog is up, or any later close, no longer asks
        // again.
        mCheckSkip = false;
    }

    private void requestIsJoinedKakaoUser() {
        // The waiting dialog must be cancelled on every exit path below: empty token, not joined,
        // lookup failure, and both outcomes of loadUserInfoWithKakao.
        WaitingDialog.showWaitingDialog(this, false);
        final String fToken = mSession.getAccessToken();
        if (TextUtils.isEmpty(fToken)) {
            WaitingDialog.cancelWaitingDialog();
            showToast(R.string.common_confused_network);
        } else {
            // A successful response means the account has already joined; anything else sends the
            // user through the agreements flow.
            mManager.isJoinedKakaoUser(fToken.intern(), new CzCallback<CzResponse>(this) {
                @Override
                public void onSuccess(CzResponse result) {
                    if (result.isSuccess()) {
                        loadUserInfoWithKakao(fToken);
                    } else {
                        // Not joined yet: ask for the agreements first
                        WaitingDialog.cancelWaitingDialog();
                        startActivityForResult(IntentUtils.newAgreements(KakaoLoginActivity.this), REQ_AGREEMENT);
                    }
                }

                @Override
                public void onFailed(Exception error) {
                    L.e(error);
                    WaitingDialog.cancelWaitingDialog();
                    showErrorToast(error, true);
                }
            });
        }
    }

    private void loadUserInfoWithKakao(String kakaoAccessToken) {


        // On completion login is reported and the screen finishes with RESULT_OK; on error the
        // screen stays open with an error toast.
        UserManager.loadUserInfoWithKakao(kakaoAccessToken)
                .subscribe(new Action() {
                    @Override
                    public void run() throws Exception {
                        CzAnalytics.eventLogin("KakaoTalk", true);
                        WaitingDialog.cancelWaitingDialog();
                        setResult(RESULT_OK);
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        CzAnalytics.eventLogin("KakaoTalk", false);
                        WaitingDialog.cancelWaitingDialog();
                        showErrorToast(new Exception(throwable), true);
                    }
                });
    }
}
