/*
 * Builds names from the current local date and time to the second, adds a sequence suffix when
 * several calls fall within one second, and adds an optional prefix. generate is synchronized
 * because it reads and updates the last-call time and counter shared across calls.
 */
package com.kakao.selka.mediasaver;

import android.annotation.SuppressLint;

import com.kakao.selka.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFileNameGenerator implements IFileNameGenerator {
    private final String mPrefix;
    private long mLastTime;
    private int mSeq;

    public TimeFileNameGenerator(final String prefix) {
        mPrefix = prefix;
        mLastTime = 0;
        mSeq = 0;
    }

    @Override
    public synchronized String generate() {
        long now = System.currentTimeMillis();
        Date d = new Date(now);
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyyMMdd_HHmmss", Locale.getDefault());
        String timestamp = sdf.format(d);

        // Comparison is by epoch second. Three calls in the same second give T, T_1 and T_2; the
        // next call in a new second resets mSeq to 0 and returns a bare timestamp.
        if (now / 1000 == mLastTime / 1000) {
            mSeq++;
            timestamp += "_" + mSeq;
        } else {
            mSeq = 0;
        }

        mLastTime = now;

        // A blank prefix is skipped, so no leading underscore appears; prefix "IMG" yields "IMG_"
        // followed by the timestamp.
        if (!Util.stringIsBlank(mPrefix)) {
            timestamp = mPrefix + "_" + timestamp;
        }

        return timestamp;
    }
}
