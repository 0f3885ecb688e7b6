/*
 * Lets the user turn the location-use agreement on or off and keeps that choice in step with the
 * server. onCreate shows the stored value when a user is logged in; otherwise it shows "off" and
 * answers a tap with a login toast. onStart fetches the agreement data once, and the terms link
 * needs it. Turning the checkbox on checks the network, then asks for coarse-location permission
 * before sending the new value; the permission result handler sends it when the system asks the
 * user. forceChecked sets the checkbox without re-entering onCheckedChanged, so a revert never
 * sends a second request.
 */
package com.kakao.selka.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.kakao.selka.common.dialog.WaitingDialog;
import com.kakao.selka.databinding.ActivitySettingsLocationBinding;
import com.kakao.selka.manager.UserManager;
import com.kakao.selka.util.IntentUtils;
import com.kakao.selka.util.L;
import com.kakao.selka.util.SettingUtils;

public class SettingLocationActivity extends BaseAppcompatActivity
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Passed to checkPermissions and matched in onRequestPermissionsResult, so the permission
     * answer can be routed back to the agreement update.
     */
    private static final int REQUEST_CODE_PERMISSION = 1000;

    private ActivitySettingsLocationBinding mBinding;
    private AppPreferences mPreferences;

    /**
     * Server agreement data, null until requestAgreements succeeds; while it is null, onStart
     * fetches again and the terms link does nothing.
     */
    private Agreements mAgreements;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_settings_location);
        mBinding.setListener(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        mPreferences = MainApplication.getInstance().getAppPreferences();
        // The two branches attach different listeners: a logged-in user gets the change listener
        // that talks to the server, and a logged-out user only gets the click handler that undoes
        // the tap.
        if (UserManager.isLoginned()) {
            mPreferences = MainApplication.getInstance().getAppPreferences();
            boolean isAgreeLocation = mPreferences.readLocationAgreed();
            SettingUtils.setOnOffState(mBinding.locationStatus, isAgreeLocation);
            mBinding.checkboxLocationAgree.setChecked(isAgreeLocation);
            // The listener is attached after setChecked so that showing the stored state does not
            // count as a change and send a request.
            mBinding.checkboxLocationAgree.setOnCheckedChangeListener(this);
        } else {
            SettingUtils.setOnOffState(mBinding.locationStatus, false);
            mBinding.checkboxLocationAgree.setChecked(false);
            mBinding.checkboxLocationAgree.setOnClickListener(this);
        }
        // Adds the underline flag to the existing paint flags so the label reads as a link.
        mBinding.linkAgreementLocation
                .setPaintFlags(mBinding.linkAgreementLocation.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the screen becomes visible, so this check limits fetching to
        // until one request succeeds.
        if (mAgreements == null) {
            requestAgreements();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case REQUEST_CODE_PERMISSION:
                boolean isGranted = false;
                // An empty result array is treated as a denial, so isGranted stays false.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    isGranted = true;
                }

                // The server is told the permission outcome even on denial; a denial sends false
                // and leaves the checkbox unchecked.
                requestPutAgreementsLocation(isGranted);
                // forceChecked is used because a plain setChecked would re-enter onCheckedChanged
                // and could ask for permission or send a request again.
                forceChecked(isGranted);

                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.checkboxLocationAgree:
                // With no network the toggle is undone, restoring the previous state without
                // calling back into this method.
                if(!MainApplication.getInstance().isAvailableNetworkWithToast()) {
                    forceChecked(!isChecked);
                    break;
                }

                // Turning the agreement off needs no permission, so it is sent straight away.
                if(!isChecked){
                    requestPutAgreementsLocation(false);
                    break;
                }

                // When checkPermissions returns false this path stops, and the update is left to
                // onRequestPermissionsResult; the dialog button only dismisses the dialog.
                if(!checkPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                                     getString(R.string.common_need_permission),
                                     REQUEST_CODE_PERMISSION,
                                     new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which) {
                                             dialog.dismiss();
                                         }
                                     })){
                    break;
                }

                requestPutAgreementsLocation(true);

                break;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linkAgreementLocation:
                // The terms URL comes from mAgreements, so the link cannot open before the fetch
                // succeeds.
                if (!MainApplication.getInstance().isAvailableNetworkWithToast() || mAgreements == null) {
                    break;
                }

                startActivity(IntentUtils.newBrowser(SettingLocationActivity.this, Uri.parse(mAgreements.getLocation().getUrl())));
                break;

            case R.id.checkboxLocationAgree:
                // The tap has already toggled the box, so it is forced back to unchecked for a
                // logged-out user.
                mBinding.checkboxLocationAgree.setChecked(false);
                Toast.makeText(this, R.string.common_need_login, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void requestAgreements() {
        CzNetwork.czApi().agreements().enqueue(new CzCallback<Agreements>() {
            @Override
            public void onSuccess(Agreements agreements) {
                super.onSuccess(agreements);
                mAgreements = agreements;
                // The progress bar is hidden only on success; after a failure it stays visible and
                // only an error toast is shown.
                mBinding.progressBar.hide();
            }

            @Override
            public void onFailed(Exception t) {
                showErrorToast(t, false);
            }
        });
    }

    private void requestPutAgreementsLocation(final boolean isChecked) {
        WaitingDialog.showWaitingDialog(this);
        if (UserManager.isLoginned()) {
            CzNetwork.czApi().putAgreementsLocation(isChecked).enqueue(new CzCallback<Agreements>() {
                @Override
                public void onSuccess(Agreements agreements) {
                    WaitingDialog.cancelWaitingDialog();
                    // The server reply is kept in preferences, and the status label below shows
                    // the server's value rather than the requested one.
                    mPreferences.putAgreements(agreements);
                    boolean isAgreed = agreements.getLocation().isAgreed();
                    SettingUtils.setOnOffState(mBinding.locationStatus, isAgreed);

                    // The toast appears only when the server reports the agreement as not given,
                    // for example after turning it off.
                    if(!isAgreed){
                        Toast.makeText(SettingLocationActivity.this, R.string.settings_location_agreed_toast, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailed(Exception t) {
                    // On failure the checkbox goes back to its state before the request, again
                    // without triggering the listener.
                    forceChecked(!isChecked);
                    WaitingDialog.cancelWaitingDialog();
                    showErrorToast(t, true);
                    L.e(t);
                }
            });
        }
    }

    // Changes the checkbox state without notifying the change listener
    private void forceChecked(boolean isChecked){
        // Clearing the listener first keeps setChecked from calling onCheckedChanged, which would
        // start another server request.
        mBinding.checkboxLocationAgree.setOnCheckedChangeListener(null);
        mBinding.checkboxLocationAgree.setChecked(isChecked);
        mBinding.checkboxLocationAgree.setOnCheckedChangeListener(this);
    }
}
