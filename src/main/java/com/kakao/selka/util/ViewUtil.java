/*
 * Animation and drawing helpers for views: alpha fades that switch visibility, a combined
 * text-zoom fade-out, drawable tinting and a position lookup relative to the activity's content
 * view. The fades run ObjectAnimator on the "alpha" and "textSize" properties and set the view's
 * final state in the listener callbacks.
 */
package com.kakao.selka.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

public class ViewUtil {

    public static final String PROPERTY_ALPHA = "alpha";
    public static final String PROPERTY_TEXTSIZE = "textSize";

    /**
     * Both animations start together with the same duration, so one view's opacity rises while the
     * other's falls.
     */
    public static void fadeCross(View fadingIn, View fadingOut, int duration) {
        fadeIn(fadingIn, duration);
        fadeOut(fadingOut, duration);
    }

    /**
     * Animates from the current alpha to 0, then hides the view with GONE and restores the
     * starting alpha, so a later setVisibility(VISIBLE) shows it at its old opacity rather than
     * fully transparent. A cancel is followed by onAnimationEnd, so a cancelled fade-out still
     * hides the view.
     */
    public static void fadeOut(final View v, int duration) {
        final float originalAlpha = v.getAlpha();
        ObjectAnimator animator = ObjectAnimator.ofFloat(v, PROPERTY_ALPHA, 0).setDuration(duration);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                v.setVisibility(View.GONE);
                v.setAlpha(originalAlpha);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                v.setAlpha(originalAlpha);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    /**
     * Animates from the current alpha to 1, so a view that is already fully opaque just becomes
     * visible with no fade. To fade in from blank, set alpha to 0 before calling. A cancel
     * restores the starting alpha.
     */
    public static void fadeIn(final View v, int duration) {
        final float originalAlpha = v.getAlpha();
        ObjectAnimator animator = ObjectAnimator.ofFloat(v, PROPERTY_ALPHA, 1).setDuration(duration);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                v.setAlpha(originalAlpha);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    /**
     * The start state is set before the animator runs: the view is visible at fromSp with alpha 1.
     * The view then fades to alpha 0 while its text size moves toward toSp. It ends GONE with
     * alpha still 0, which the next call resets.
     */
    public static void textZoomFadeOut(final TextView v, int duration, float fromSp, float toSp) {
        PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat(ViewUtil.PROPERTY_ALPHA, 0f);
        PropertyValuesHolder pvhTextSize = PropertyValuesHolder.ofFloat(ViewUtil.PROPERTY_TEXTSIZE, toSp);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(v, pvhAlpha, pvhTextSize).setDuration(duration);

        v.setVisibility(View.VISIBLE);
        v.setTextSize(fromSp);
        v.setAlpha(1);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                v.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    public static void setTintList(Context context, Drawable drawable, @ColorRes int colorStateListId) {
        ColorStateList colorStateList = ContextCompat.getColorStateList(context, colorStateListId);
        setTintList(context, drawable, colorStateList);
    }

    /**
     * DST_IN keeps the drawable's pixels scaled by the tint's alpha and drops the tint's colour,
     * so the state list acts as an alpha mask. A null drawable or null list is ignored.
     */
    public static void setTintList(Context context, Drawable drawable, ColorStateList colorStateList) {
        if (drawable != null && colorStateList != null) {
            DrawableCompat.setTintList(drawable, colorStateList);
            DrawableCompat.setTintMode(drawable, PorterDuff.Mode.DST_IN);
        }
    }

    /**
     * Sums layout offsets up the parent chain until it reaches the content view or a root that is
     * not a View. Example: a view at (10, 20) inside a parent at (0, 100) that sits in the content
     * view gives (10, 120). getLeft and getTop leave out scrolling and translation. point needs at
     * least two slots.
     */
    public static void getLocationInContentView(View v, int[] point) {
        View contentView = v.getRootView().findViewById(android.R.id.content);
        point[0] = v.getLeft();
        point[1] = v.getTop();

        ViewParent parent = v.getParent();

        while (parent instanceof View && parent != contentView) {
            v = (View) parent;
            point[0] += v.getLeft();
            point[1] += v.getTop();
            L.d("bound: %dx%d", v.getLeft(), v.getTop());
            parent = v.getParent();
        }
    }
}
