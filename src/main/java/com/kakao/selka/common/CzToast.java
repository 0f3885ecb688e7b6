/*
 * Builds toasts that show text in a custom layout pinned full-width to the top of the screen with
 * no margins. Both makeText overloads return null for a null context. Otherwise they share
 * makeDefaultToast, which inflates the layout, attaches a layout listener and sets gravity, margin
 * and duration. The caller still has to call show().
 */
package com.kakao.selka.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.kakao.selka.R;

public class CzToast {
    public static Toast makeText(Context context, int resId, int duration) {
        if (context == null) {
            return null;
        }
        Toast toast = makeDefaultToast(context, duration);
        toast.setText(resId);
        return toast;
    }

    public static Toast makeText(Context context, CharSequence massage, int duration) {
        if (context == null) {
            return null;
        }
        Toast toast = makeDefaultToast(context, duration);
        toast.setText(massage);
        return toast;
    }

    @SuppressLint("InflateParams")
    private static Toast makeDefaultToast(Context context, int duration) {
        View v = LayoutInflater.from(context).inflate(R.layout.cheez_toast, null, false);
        // Once the toast window lays the view out, its window parameters gain
        // FLAG_LAYOUT_IN_SCREEN and are pushed back through the WindowManager. The flag test makes
        // later layout passes skip this, so the update is not repeated once the flag is set.
        v.addOnLayoutChangeListener((v1, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
            if ((lp.flags & (WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)) != (WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)) {
                lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                // updateViewLayout needs the view to still be attached, so a detached view only
                // has the flag changed in its parameters.
                if (ViewCompat.isAttachedToWindow(v1)) {
                    try {
                        ((WindowManager) v1.getContext()
                                .getSystemService(Context.WINDOW_SERVICE))
                                .updateViewLayout(v1, lp);
                    } catch (IllegalArgumentException ex) {
                        // 이미 등록이 해제된경우 exception 발생 함
                    }
                }
            }
        });
        Toast toast = new Toast(context);
        toast.setView(v);
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setMargin(0, 0);
        toast.setDuration(duration);
        return toast;
    }
}
