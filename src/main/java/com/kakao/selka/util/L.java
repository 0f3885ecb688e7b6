/*
 * A logging facade: messages go to Crashlytics under TAG, and if Crashlytics throws, they fall
 * back to android.util.Log. The public methods only choose a priority and pass on to the chain of
 * private log overloads, which formats the text and then logs the text and the throwable
 * separately.
 */
package com.kakao.selka.util;

import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class L {

    public static final String TAG = "real".equals("real") ? "CHEEZ" : "CHEEZ_" + "real".toUpperCase();

    public static void debug(String tag, String text, Object... args) {
    }

    public static void d(String format, Object... args) {
    }

    public static void info(String tag, String text, Object... args) {
        log(tag, Log.INFO, text, null, args);
    }

    public static void i(String format, Object... args) {
        log(Log.INFO, format, args);
    }

    public static void w(String format, Object... args) {
        log(Log.WARN, format, args);
    }

    public static void e(Throwable ex) {
        log(Log.ERROR, null, ex);
    }

    public static void e(String format, Object... args) {
        log(Log.ERROR, format, args);
    }

    public static void e(String format, Throwable ex, Object... args) {
        log(Log.ERROR, format, ex, args);
    }

    private static void log(int priority, String format, Object... args) {
        log(priority, format, null, args);
    }

    private static void log(int priority, String format, Throwable ex, Object... args) {
        log(TAG, priority, format, ex, args);
    }

    /**
     * Formats only when args are given, so a message containing a literal % and no args is logged
     * unchanged. Empty text skips the log line, but a throwable is still reported.
     */
    private static void log(String tag, int priority, String format, Throwable ex, Object... args) {
        if (args.length > 0) {
            format = String.format(format, args);
        }

        try {
            if (!TextUtils.isEmpty(format)) {
                Crashlytics.log(priority, tag, format);
            }
            if (ex != null) {
                Crashlytics.logException(ex);
            }
        } catch (Exception e) {
            // The fallback always writes under TAG, not the tag that was passed in.
            if (ex == null) {
                Log.d(TAG, "" + format);
            } else {
                Log.e(TAG, "" + format, ex);
            }
        }
    }
}
