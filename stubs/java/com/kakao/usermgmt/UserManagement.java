/* Stand-in for the Kakao user-management SDK (not served): logout closes the local session. */
package com.kakao.usermgmt;

import android.os.Handler;
import android.os.Looper;

import com.kakao.auth.Session;
import com.kakao.usermgmt.callback.LogoutResponseCallback;

public class UserManagement {

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Closes the current session at once, then reports start and end to the callback on the main
     * looper, also when the session was already closed.
     */
    public static void requestLogout(final LogoutResponseCallback callback) {
        Session.getCurrentSession().close();
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onDidStart();
                callback.onDidEnd();
            }
        });
    }
}
