/*
 * Runs the notification settings screen with two controls. The push switch writes its value to
 * local preferences on every change. The marketing checkbox works only for a logged-in user. A
 * change is sent to the server when the network is available. The box is flipped back without
 * firing its listener when the network is missing or the request fails. A logged-out user's tap is
 * undone and answered with a login toast.
 */
package com.kakao.selka.activity;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.kakao.selka.MainApplication;
import com.kakao.selka.R;
import com.kakao.selka.api.CzCallback;
import com.kakao.selka.api.CzNetwork;
import com.kakao.selka.api.model.Agreements;
import com.kakao.selka.common.AppPreferences;
import com.kakao.selka.databinding.ActivitySettingsNotificationBinding;
import com.kakao.selka.manager.UserManager;
import com.kakao.selka.util.L;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SettingNotificationActivity extends BaseAppcompatActivity
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private ActivitySettingsNotificationBinding mBinding;
    private AppPreferences mPreferences;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_settings_notification);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mPreferences = MainApplication.getInstance().getAppPreferences();
        // The stored push value is applied before the listener is attached, so this initial state
        // is not written back.
        mBinding.switchNotification.setChecked(mPreferences.readPushEnabled());
        mBinding.switchNotification.setOnCheckedChangeListener(this);

        if (UserManager.isLoginned()) {
            // Same order as above, so showing the stored marketing agreement does not send a
            // request.
            mBinding.checkboxMarketingAgree.setChecked(mPreferences.readEventsAgreed());
            mBinding.checkboxMarketingAgree.setOnCheckedChangeListener(this);
        } else {
            mBinding.checkboxMarketingAgree.setChecked(false);
            // A logged-out user gets only a click handler, so a tap never reaches the server
            // request.
            mBinding.checkboxMarketingAgree.setOnClickListener(this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.switchNotification:
                // The push setting is stored locally only, with no network check or request.
                mPreferences.putPushEnabled(isChecked);
                break;

            case R.id.checkboxMarketingAgree:
                if (!MainApplication.getInstance().isAvailableNetworkWithToast()) {
                    // Detaching the listener around setChecked keeps this revert from running
                    // onCheckedChanged again.
                    buttonView.setOnCheckedChangeListener(null);
                    buttonView.setChecked(!isChecked);
                    buttonView.setOnCheckedChangeListener(this);
                    break;
                }

                // Both agreeing and withdrawing go to the server; the request is skipped if the
                // user is no longer logged in.
                requestPutAgreementsEvent(isChecked);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.checkboxMarketingAgree:
                // Undoes the toggle the click already made, leaving the box unchecked.
                mBinding.checkboxMarketingAgree.setChecked(false);
                Toast.makeText(this, R.string.common_need_login, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void requestPutAgreementsEvent(final boolean isChecked) {
        if (UserManager.isLoginned()) {
            CzNetwork.czApi().putAgreementsEvents(isChecked).enqueue(new CzCallback<Agreements>() {
                @Override
                public void onSuccess(Agreements agreements) {
                    // The whole server reply is stored in preferences, whichever value was
                    // requested.
                    mPreferences.putAgreements(agreements);
                    // Only a withdrawal confirmed by the server shows this toast: the current date
                    // as year.month.day, a line break, then the message.
                    if (!agreements.getEvents().isAgreed()) {
                        StringBuilder sb = new StringBuilder();
                        // If date formatting throws, the error is logged and the toast still shows
                        // the message without the date line.
                        try {
                            sb.append(new SimpleDateFormat("yyyy.MM.dd", Locale.ENGLISH).format(new Date())).append('\n');
                        } catch (Exception e) {
                            L.e(e);
                        }
                        sb.append(getString(R.string.settings_notification_marketing_toast));

                        Toast.makeText(SettingNotificationActivity.this, sb.toString(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailed(Exception e) {
                    // The server keeps the old value, so the checkbox returns to it the same way.
                    mBinding.checkboxMarketingAgree.setOnCheckedChangeListener(null);
                    // The checkbox goes back to its value before the request; the listener is
                    // re-attached right after.
                    mBinding.checkboxMarketingAgree.setChecked(!isChecked);
                    mBinding.checkboxMarketingAgree.setOnCheckedChangeListener(SettingNotificationActivity.this);
                    // The error toast is shown only after the checkbox has been reverted.
                    showErrorToast(e, true);
                }
            });
        }
    }
}
