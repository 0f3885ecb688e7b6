package com.kakao.fotolab.corinne.utils;

import android.util.Log;

/**
 * Logger of the filter library. Messages are formatted with String.format only when args are
 * given, so a lone message (such as a GL info log) is logged verbatim and may be null.
 */
public class L {

    public static final String TAG = "CORINNE";

    public static void d(String format, Object... args) {
        log(Log.DEBUG, format, null, args);
    }

    public static void i(String format, Object... args) {
        log(Log.INFO, format, null, args);
    }

    public static void w(String format, Object... args) {
        log(Log.WARN, format, null, args);
    }

    public static void e(Throwable ex) {
        log(Log.ERROR, null, ex);
    }

    public static void e(String format, Object... args) {
        log(Log.ERROR, format, null, args);
    }

    public static void e(String format, Throwable ex, Object... args) {
        log(Log.ERROR, format, ex, args);
    }

    private static void log(int priority, String format, Throwable ex, Object... args) {
        if (format != null && args.length > 0) {
            format = String.format(format, args);
        }
        String message = format == null ? "" : format;
        if (ex != null) {
            final String trace = Log.getStackTraceString(ex);
            message = message.isEmpty() ? trace : message + '\n' + trace;
        }
        Log.println(priority, TAG, message);
    }
}
