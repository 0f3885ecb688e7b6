/*
 * Deletes the user's account after an explicit agreement. The agreed checkbox enables or disables
 * the sign-out button, and a click shows a blocking waiting dialog, asks the server to delete the
 * account, then logs out of the Kakao SDK. Both success and failure end in onFinishRequest, so the
 * caller always receives RESULT_OK when the screen closes this way.
 */
package com.kakao.selka.activity;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CompoundButton;

import com.kakao.selka.R;
import com.kakao.selka.api.CzCallback;
import com.kakao.selka.common.dialog.WaitingDialog;
import com.kakao.selka.databinding.ActivitySignOutBinding;
import com.kakao.selka.manager.UserManager;
import com.kakao.selka.util.ActivityUtil;
import com.kakao.selka.util.L;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.LogoutResponseCallback;

public class SignOutActivity extends BaseAppcompatActivity implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private ActivitySignOutBinding mBinding;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_sign_out);
        mBinding.setListener(this);

        ActivityUtil.setSubDepthActionBar(getSupportActionBar());

        // The button's enabled state follows the checkbox from the first change on; its state
        // before that comes from the layout.
        mBinding.agreed.setOnCheckedChangeListener(this);
    }

    @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.agreed:
                mBinding.btnSignOut.setEnabled(isChecked);
                break;
        }
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSignOut:
                quitService();
                break;
        }
    }

    /**
     * Closes the waiting dialog and reports RESULT_OK; SettingsActivity clears its profile on that
     * result.
     */
    private void onFinishRequest() {
        WaitingDialog.cancelWaitingDialog();
        setResult(RESULT_OK);
        finish();
    }

    private void quitService() {
        WaitingDialog.showWaitingDialog(SignOutActivity.this, false);
        UserManager userManager = new UserManager();
        // The SDK logout runs only after the server deletion succeeds, and onFinishRequest waits
        // for that logout to complete.
        userManager.quitService(new CzCallback<Void>(this) {
            @Override public void onSuccess(Void aVoid) {
                logoutKakaoTalk();
            }

            @Override public void onFailed(Exception error) {
                // A failure still reaches onFinishRequest, so the caller sees the same result as
                // on success.
                showErrorToast(error, true);
                onFinishRequest();
            }
        });
    }

    private void logoutKakaoTalk() {
        UserManagement.requestLogout(new LogoutResponseCallback() {
            @Override public void onCompleteLogout() {
                L.d("KakaoLogout success");
                onFinishRequest();
            }
        });
    }
}
