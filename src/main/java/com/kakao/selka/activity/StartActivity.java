/*
 * Entry screen that decides where the app starts. It logs an analytics event when launched through
 * the main scheme URI, then sends a first-time user to login and everyone else straight to the
 * camera. After login returns, whatever its result, it also forwards to the camera, passing the
 * launch URI and any email extra, and finishes itself.
 */
package com.kakao.selka.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.kakao.selka.common.CheezScheme;
import com.kakao.selka.common.CzAnalytics;
import com.kakao.selka.manager.ServiceManager;
import com.kakao.selka.util.IntentUtils;

public class StartActivity extends BaseActivity {
    /**
     * Name of the extra read from the launching intent; its value is forwarded under
     * EXTRA_SCHEME_EMAIL.
     */
    private static final String EMAIL = "email";
    private static final int REQ_LOGIN = 1;

    public static final String EXTRA_SCHEME_EMAIL = "EXTRA_SCHEME_EMAIL";
    public static final String EXTRA_FIRST_LOGIN = "EXTRA_FIRST_LOGIN";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        if (i != null && CheezScheme.isValidMain(i.getData())) {
            CzAnalytics.event("open_scheme", "main");
        }

        if (ServiceManager.isFirstCheezStart(getApplication())) {
            startLoginActivityFirstTime();
        } else {
            redirectCameraActivity();
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result from login, including cancel, continues to the camera.
        if (requestCode == StartActivity.REQ_LOGIN) {
            redirectCameraActivity();
        }
    }

    @Override protected void onResume() {
        super.onResume();

        CzAnalytics.screen("Start");
    }

    private void startLoginActivityFirstTime() {
        Intent intent = IntentUtils.newLogin(this);
        // Tells the login screen it was opened on first start.
        intent.putExtra(EXTRA_FIRST_LOGIN, true);
        startActivityForResult(intent, REQ_LOGIN);
    }

    private void redirectCameraActivity() {
        Intent intent = new Intent(this, CameraActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // CLEAR_TOP reuses an existing camera activity in the task instead of stacking another
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent givenIntent = StartActivity.this.getIntent();
        if (givenIntent != null) {
            // The launch URI is forwarded as is, so scheme links reach the camera screen.
            intent.setData(givenIntent.getData());
            final String email = givenIntent.getStringExtra(EMAIL);
            // An empty or missing email is not forwarded.
            if (!TextUtils.isEmpty(email)) {
                intent.putExtra(EXTRA_SCHEME_EMAIL, email);
            }
        }
        startActivity(intent);
        finish();
    }
}
