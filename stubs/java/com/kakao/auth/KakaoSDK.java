/* Stand-in for the Kakao sign-in SDK (not served): holds the app's adapter and the current session. */
package com.kakao.auth;

public final class KakaoSDK {

    private static volatile KakaoAdapter sAdapter;

    private KakaoSDK() {
    }

    /**
     * Must run once, in Application.onCreate, before Session.getCurrentSession.
     */
    public static void init(KakaoAdapter adapter) {
        sAdapter = adapter;
        Session.initializeSession();
    }

    /**
     * Null before init.
     */
    public static KakaoAdapter getAdapter() {
        return sAdapter;
    }
}
