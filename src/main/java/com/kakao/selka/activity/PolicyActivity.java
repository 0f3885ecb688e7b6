/*
 * Shows a screen of policy and legal links whose URLs for terms and privacy come from an
 * Agreements response fetched from the API. onStart requests the agreements until one has been
 * stored, and success hides the progress bar. Clicks are ignored while no agreements are stored.
 * The terms, privacy, operating-policy and rights items open a browser only after a network check,
 * while the open-source licence item opens without one.
 */
package com.kakao.selka.activity;

import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.kakao.selka.MainApplication;
import com.kakao.selka.R;
import com.kakao.selka.api.CzCallback;
import com.kakao.selka.api.CzNetwork;
import com.kakao.selka.api.model.Agreements;
import com.kakao.selka.databinding.ActivityPolicyBinding;
import com.kakao.selka.util.IntentUtils;

public class PolicyActivity extends BaseAppcompatActivity implements View.OnClickListener {

    /**
     * Null until the agreements request succeeds, and it gates every click handled in onClick.
     */
    private Agreements mAgreements;
    private ActivityPolicyBinding mBinding;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_policy);
        mBinding.setListener(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A load that has not yet stored a result is requested again each time the screen starts,
        // e.g. after returning from another screen.
        if (mAgreements == null) {
            requestAgreements();
        }
    }


    @Override
    public void onClick(View v) {
        // Until agreements arrive, every item is inert, including the licence item that does not
        // need them.
        if (mAgreements != null) {
            switch (v.getId()) {

                case R.id.itemTerms:
                    // Each browser launch is preceded by a network check; the licence item skips
                    // it.
                    if (MainApplication.getInstance().isAvailableNetworkWithToast()) {
                        startActivity(IntentUtils.newBrowser(v.getContext(), Uri.parse(mAgreements.getTerms().getUrl())));
                    }
                    break;
                case R.id.itemPolicyPrivacy:
                    if (MainApplication.getInstance().isAvailableNetworkWithToast()) {
                        startActivity(IntentUtils.newBrowser(v.getContext(), Uri.parse(mAgreements.getPrivacy().getUrl())));
                    }
                    break;
                case R.id.itemPolicyOpPolicy:
                    if (MainApplication.getInstance().isAvailableNetworkWithToast()) {
                        // These two items pass a fixed path string instead of a Uri taken from the
                        // agreements.
                        startActivity(IntentUtils.newBrowser(v.getContext(), "/oppolicy"));
                    }
                    break;

                case R.id.itemPolicyRight:
                    if (MainApplication.getInstance().isAvailableNetworkWithToast()) {
                        startActivity(IntentUtils.newBrowser(v.getContext(), "/rights"));
                    }
                    break;

                case R.id.itemOpenSourceLicence:
                    startActivity(IntentUtils.newLicense(v.getContext()));
                    break;
            }
        }
    }

    private void requestAgreements() {
        CzNetwork.czApi().agreements().enqueue(new CzCallback<Agreements>(this) {
            @Override
            public void onSuccess(Agreements agreements) {
                // Only this success path stores the result and hides the progress bar.
                mAgreements = agreements;
                mBinding.progressBar.hide();
            }
        });
    }
}
