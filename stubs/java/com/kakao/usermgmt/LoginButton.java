/* Stand-in for the Kakao user-management SDK (not served): a login button that opens the current session. */
package com.kakao.usermgmt;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.kakao.auth.AuthType;
import com.kakao.auth.KakaoSDK;
import com.kakao.auth.Session;

public class LoginButton extends FrameLayout {

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openSession();
            }
        });
    }

    /**
     * Opens the current session with the first auth type of the session config, for the
     * activity hosting this button (or the top activity when it is not hosted by one).
     */
    private void openSession() {
        AuthType authType = KakaoSDK.getAdapter().getSessionConfig().getAuthTypes()[0];
        Activity activity = findActivity(getContext());
        if (activity == null) {
            activity = KakaoSDK.getAdapter().getApplicationConfig().getTopActivity();
        }
        Session.getCurrentSession().open(authType, activity);
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
