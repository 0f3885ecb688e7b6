/* Stand-in for the Kakao SDK utilities (not served): SDK logging, to logcat. */
package com.kakao.util.helper.log;

import android.util.Log;

public class Logger {

    private static final String TAG = "KakaoSDK";

    public static void d(Exception e) {
        Log.d(TAG, String.valueOf(e.getMessage()), e);
    }
}
