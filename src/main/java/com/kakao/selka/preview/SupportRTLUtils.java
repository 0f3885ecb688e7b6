/*
 * Helps text display correctly when the app runs with a right-to-left layout, by wrapping
 * left-to-right strings in Unicode direction marks and guarding the layout-direction calls that
 * need API 17.
 */
package com.kakao.selka.preview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v4.text.BidiFormatter;
import android.text.TextUtils;
import android.view.View;

import com.kakao.selka.MainApplication;

public class SupportRTLUtils {
    /**
     * Wraps only when the app layout is RTL, the text is non-empty and its own direction is not
     * RTL, e.g. digits or Latin text; any other input is returned unchanged as the same object.
     */
    public static CharSequence toWrapUnicodeForRTL(CharSequence charSequence) {
        if (isLayoutRTL() && !TextUtils.isEmpty(charSequence)) {
            if (!BidiFormatter.getInstance(true).isRtl(charSequence.toString())) {
                return BidiFormatter.getInstance(true).unicodeWrap(charSequence.toString());
            }
        }
        return charSequence;
    }


    @SuppressLint("NewApi")
    public static CharSequence toWrapUnicodeForRTL(CharSequence charSequence, View view) {
        if (isLayoutRTL() && view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            return toWrapUnicodeForRTL(charSequence);
        } else {
            return charSequence;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void setLayoutDirection(View view, int layoutDirectionRtl) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            view.setLayoutDirection(layoutDirectionRtl);
        }
    }

    @SuppressLint("NewApi")
    public static boolean isLayoutRTL() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration config = MainApplication.getInstance().getResources().getConfiguration();
            return config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        } else {
            return false;
        }
    }
}
