/*
 * Runs the sign-up consent screen: it loads the agreement summaries from the server, lets the user
 * tick them, and then creates the account with the current Kakao session token. onCreate leaves
 * with RESULT_CANCELED when there is no token. Otherwise initView builds the form with every
 * checkbox and the OK button disabled, and requestAgreements fills in the texts and link URLs. The
 * master checkbox and the four item checkboxes keep each other in sync through onClick. OK sends
 * all four choices through UserManager and finishes with RESULT_OK when that succeeds.
 */
package com.kakao.selka.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.kakao.auth.Session;
import com.kakao.selka.R;
import com.kakao.selka.api.CzCallback;
import com.kakao.selka.api.CzNetwork;
import com.kakao.selka.api.model.Agreements;
import com.kakao.selka.common.CzAnalytics;
import com.kakao.selka.manager.UserManager;
import com.kakao.selka.util.L;

public class AgreementActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Master checkbox; checkOffAll derives its state from the four items, and checkOnAll pushes
     * its state onto them.
     */
    private CheckBox mAllCheck;

    private CheckBox mTermCheck;
    private TextView mTermText;
    /**
     * Link targets stay null until the agreements response arrives, which is what lets openBrowser
     * ignore taps made before loading.
     */
    private String mTermUrl;

    private CheckBox mPrivacyCheck;
    private TextView mPrivacyText;
    private String mPrivacyUrl;

    private CheckBox mLocationCheck;
    private TextView mLocationText;
    private String mLocationUrl;

    private CheckBox mEventsCheck;
    private TextView mEventsText;

    private Button mOKButton;

    /**
     * Read once in onCreate and then reused as the credential passed to createUser.
     */
    private String mKakaoAccessToken;

    private UserManager mManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        mKakaoAccessToken = Session.getCurrentSession().getAccessToken();
        // Without a session token no account can be created, so the screen returns RESULT_CANCELED
        // before any views are inflated.
        if (TextUtils.isEmpty(mKakaoAccessToken)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        setContentView(R.layout.activity_agreement);
        mManager = new UserManager();
        initView();
        requestAgreements();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels any createUser request still pending through this manager once the screen is no
        // longer visible.
        mManager.cancelAll();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.agreement_back:
                back();
                break;

            case R.id.agreement_terms_check:
            case R.id.agreement_privacy_check:
            case R.id.agreement_location_check:
            case R.id.agreement_events_check:
                // The master box is synced first, and then the OK button is re-evaluated from the
                // two mandatory items.
                checkOffAll();
                checkOkButton();
                break;

            case R.id.agreement_all_check:
                checkOnAll();
                break;

            case R.id.agreement_terms_link:
                openBrowser(mTermUrl);
                break;

            case R.id.agreement_privacy_link:
                openBrowser(mPrivacyUrl);
                break;

            case R.id.agreement_location_link:
                openBrowser(mLocationUrl);
                break;

            case R.id.agreement_ok:
                checkAndProcessJoin();
                break;
        }
    }

    private void back() {
        onBackPressed();
    }

    private void checkOkButton() {
        // Only terms and privacy are required; location and events never affect whether OK is
        // enabled.
        mOKButton.setEnabled(mTermCheck.isChecked() && mPrivacyCheck.isChecked());
    }

    private void checkOnAll() {
        boolean checked = mAllCheck.isChecked();
        mTermCheck.setChecked(checked);
        mPrivacyCheck.setChecked(checked);
        mLocationCheck.setChecked(checked);
        mEventsCheck.setChecked(checked);
        checkOkButton();
    }

    /**
     * The master box is checked only when all four items are. For example, terms, privacy and
     * location checked with events unchecked leaves it unchecked. The single & evaluates every
     * operand, which gives the same result as && here.
     */
    private void checkOffAll() {
        mAllCheck.setChecked(mTermCheck.isChecked()
                & mPrivacyCheck.isChecked()
                & mLocationCheck.isChecked()
                & mEventsCheck.isChecked());
    }

    private void initView() {
        mTermCheck = findViewById(R.id.agreement_terms_check);
        mPrivacyCheck = findViewById(R.id.agreement_privacy_check);
        mLocationCheck = findViewById(R.id.agreement_location_check);
        mEventsCheck = findViewById(R.id.agreement_events_check);

        mAllCheck = findViewById(R.id.agreement_all_check);

        mTermCheck.setOnClickListener(this);
        mPrivacyCheck.setOnClickListener(this);
        mLocationCheck.setOnClickListener(this);
        mEventsCheck.setOnClickListener(this);
        mAllCheck.setOnClickListener(this);

        // Every checkbox stays disabled until updateAgreementsView runs, so nothing can be agreed
        // to before the texts are shown.
        mTermCheck.setEnabled(false);
        mPrivacyCheck.setEnabled(false);
        mLocationCheck.setEnabled(false);
        mEventsCheck.setEnabled(false);
        mAllCheck.setEnabled(false);

        findViewById(R.id.agreement_terms_link).setOnClickListener(this);
        findViewById(R.id.agreement_privacy_link).setOnClickListener(this);
        findViewById(R.id.agreement_location_link).setOnClickListener(this);

        mOKButton = findViewById(R.id.agreement_ok);
        mOKButton.setOnClickListener(this);
        mOKButton.setEnabled(false);

        mTermText = findViewById(R.id.agreement_terms_text);
        mPrivacyText = findViewById(R.id.agreement_privacy_text);
        mLocationText = findViewById(R.id.agreement_location_text);
        mEventsText = findViewById(R.id.agreement_events_text);

        View backButton = findViewById(R.id.agreement_back);
        backButton.setOnClickListener(this);
    }

    private void updateAgreementsView(Agreements agreements) {
        Agreements.Agreement agreement = agreements.getTerms();
        mTermCheck.setEnabled(true);
        // Line breaks in the server summary are replaced with spaces so each summary reads as one
        // line.
        mTermText.setText(agreement.getShorten().replaceAll("\n", " "));
        mTermUrl = agreement.getUrl();

        agreement = agreements.getPrivacy();
        mPrivacyCheck.setEnabled(true);
        mPrivacyText.setText(agreement.getShorten().replaceAll("\n", " "));
        mPrivacyUrl = agreement.getUrl();

        agreement = agreements.getLocation();
        mLocationCheck.setEnabled(true);
        mLocationText.setText(agreement.getShorten().replaceAll("\n", " "));
        mLocationUrl = agreement.getUrl();

        // The events item gets its text but no URL, because initView registers no link for it.
        agreement = agreements.getEvents();
        mEventsCheck.setEnabled(true);
        mEventsText.setText(agreement.getShorten().replaceAll("\n", " "));

        mAllCheck.setEnabled(true);

        // Recomputed from the current checkbox state instead of forced off, so the button matches
        // whatever is already ticked.
        boolean enabled = mTermCheck.isChecked() && mPrivacyCheck.isChecked();
        mOKButton.setEnabled(enabled);
    }

    private void requestAgreements() {
        CzNetwork.czApi().agreements().enqueue(new CzCallback<Agreements>() {
            @Override
            public void onSuccess(Agreements agreements) {
                updateAgreementsView(agreements);
            }

            @Override
            public void onFailed(Exception exception) {
                // On failure the checkboxes stay disabled, and only an error toast is shown.
                showErrorToast(exception, true);
            }
        });
    }

    private void checkAndProcessJoin() {
        // Checked here as well as through the button state; if either mandatory box is unchecked,
        // a reminder toast is shown and no request is made.
        if (mTermCheck.isChecked() && mPrivacyCheck.isChecked()) {
            String serviceName = "kakao";
            // All four choices are sent, so the optional location and events consents are recorded
            // along with the mandatory ones.
            mManager.createUser(mKakaoAccessToken,
                    serviceName,
                    mTermCheck.isChecked(),
                    mPrivacyCheck.isChecked(),
                    mLocationCheck.isChecked(),
                    mEventsCheck.isChecked(),
                    new CzCallback<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            CzAnalytics.eventSignUp("KakaoTalk", true);

                            showToast(R.string.agreements_join_success);

                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onFailed(Exception error) {
                            CzAnalytics.eventSignUp("KakaoTalk", false);
                            showErrorToast(error, true);
                        }
                    });
        } else {
            showToast(R.string.agreements_toast_mandatory_check);
        }
    }

    private void openBrowser(String url) {
        L.d("AgreementActivity:openBrowser - URL: %s", url);
        // An empty URL means the agreements have not loaded yet, so the tap does nothing.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        startBrowserActivity(url);
    }

}
