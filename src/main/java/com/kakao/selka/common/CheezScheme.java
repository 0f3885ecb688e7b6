/*
 * Recognises the app's deep-link URIs by scheme and host; the host checks build on isValid.
 */
package com.kakao.selka.common;

import android.net.Uri;

public class CheezScheme {
    public static final String SCHEME = "talkcheez";
    public static final String HOST_MAIN = "main";
    public static final String HOST_PROFILE_CON = "profilecon";
    public static final String HOST_NOTICE = "notice";
    public static final String HOST_UPGRADE = "upgrade";
    public static final String HOST_EVENT = "event";

    /**
     * Safe to call with null, which returns false before getScheme() runs.
     */
    public static boolean isValid(Uri uri) {
        return uri != null && SCHEME.equals(uri.getScheme());
    }

    public static boolean isValidMain(Uri uri) {
        return isValid(uri) && HOST_MAIN.equals(uri.getHost());
    }

    public static boolean isValidProfileCon(Uri uri) {
        return isValid(uri) && HOST_PROFILE_CON.equals(uri.getHost());
    }

}
