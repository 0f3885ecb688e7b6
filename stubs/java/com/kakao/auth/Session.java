/* Stand-in for the Kakao sign-in SDK (not served): a local session; opening makes an access token
 * "<account>.<random>" for the Kakao account signed in on this device, no real login happens. */
package com.kakao.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.kakao.util.exception.KakaoException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {

    private static volatile Session sCurrentSession;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<ISessionCallback> mCallbacks = new ArrayList<>();
    private volatile String mAccessToken;

    /** The Kakao account signed in on this device (the system property kakao.account, or "kakao-user"). */
    public static volatile String sAccount = System.getProperty("kakao.account", "kakao-user");

    private Session() {
    }

    /** Called once per process start (KakaoSDK.init): the process starts with a closed session. */
    static void initializeSession() {
        sCurrentSession = new Session();
    }

    /**
     * Throws IllegalStateException before KakaoSDK.init.
     */
    public static Session getCurrentSession() {
        Session session = sCurrentSession;
        if (session == null) {
            throw new IllegalStateException("KakaoSDK.init has not been called.");
        }
        return session;
    }

    public void addCallback(ISessionCallback callback) {
        synchronized (mCallbacks) {
            if (callback != null && !mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }
    }

    public void removeCallback(ISessionCallback callback) {
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
        }
    }

    /**
     * Opens the session for the given activity: a closed session gets a new access token, an
     * open one keeps its token. The callbacks registered when the result is delivered hear
     * onSessionOpened on the main looper; without an activity they hear onSessionOpenFailed
     * instead and the session stays as it was.
     */
    public void open(AuthType authType, Activity callerActivity) {
        if (callerActivity == null) {
            final KakaoException exception = new KakaoException(
                    KakaoException.ErrorType.AUTHORIZATION_FAILED, "No activity to open the session with.");
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ISessionCallback callback : copyCallbacks()) {
                        callback.onSessionOpenFailed(exception);
                    }
                }
            });
            return;
        }

        synchronized (this) {
            if (mAccessToken == null) {
                mAccessToken = sAccount + "." + UUID.randomUUID().toString().replace("-", "");
            }
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ISessionCallback callback : copyCallbacks()) {
                    callback.onSessionOpened();
                }
            }
        });
    }

    public boolean isOpened() {
        return mAccessToken != null;
    }

    /**
     * Drops the access token. No callback is told.
     */
    public synchronized void close() {
        mAccessToken = null;
    }

    /**
     * Null while the session is closed.
     */
    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Opening never goes through another activity here, so no result belongs to the session.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private List<ISessionCallback> copyCallbacks() {
        synchronized (mCallbacks) {
            return new ArrayList<>(mCallbacks);
        }
    }
}
