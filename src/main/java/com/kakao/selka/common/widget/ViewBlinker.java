/*
 * Loops a view's alpha between 0.4 and 1 while blinking is on; on stop it fades the view to 0 and
 * sets it GONE. It listens to both of its animators itself. A finished blink cycle starts again
 * while mBlinkAnimatorRunning is true, and the fade-out hides the view whether it ends or is
 * cancelled. start and stop may be called repeatedly and in any order; each switches animators
 * only when the one it needs is not already running.
 */
package com.kakao.selka.common.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import com.kakao.selka.util.L;

public class ViewBlinker implements Animator.AnimatorListener {

    private static final long BLINK_DURATION = 500;
    private static final long DISAPPEAR_DURATION = 400;
    private static final float DIMMED_ALPHA = 0.4f;

    private final View mView;
    /**
     * True between start and stop; it decides whether a finished blink cycle restarts.
     */
    private boolean mBlinkAnimatorRunning;
    private AnimatorSet mBlinkAnimator;
    private ObjectAnimator mDisappearAnimator;

    public ViewBlinker(View view) {
        if (view == null) {
            throw new IllegalArgumentException();
        }
        mView = view;
        mBlinkAnimatorRunning = false;

        ObjectAnimator animatorFadeIn = ObjectAnimator.ofFloat(view, "alpha", DIMMED_ALPHA, 1.0f).setDuration(BLINK_DURATION);
        ObjectAnimator animatorFadeOut = ObjectAnimator.ofFloat(view, "alpha", 1.0f, DIMMED_ALPHA).setDuration(BLINK_DURATION);
        mBlinkAnimator = new AnimatorSet();
        // One cycle is a fade-in followed by a fade-out, 1000 ms in total.
        mBlinkAnimator.play(animatorFadeOut).after(animatorFadeIn).after(0L);
        mBlinkAnimator.addListener(this);

        // With a single value, the fade runs from whatever alpha the view has when it starts down
        // to 0.
        mDisappearAnimator = ObjectAnimator.ofFloat(view, "alpha", 0f).setDuration(DISAPPEAR_DURATION);
        // Starting the fade cancels any other alpha ObjectAnimator still running on this view.
        mDisappearAnimator.setAutoCancel(true);
        mDisappearAnimator.addListener(this);
    }

    public void start() {
        L.d("animation start, %s, %b, %b", mView.getTag(), mBlinkAnimator.isRunning(), mDisappearAnimator.isRunning());
        mBlinkAnimatorRunning = true;
        if (!mBlinkAnimator.isRunning()) {
            mDisappearAnimator.cancel();
            mBlinkAnimator.start();
        }
        // Set after the cancel, whose callbacks set the view GONE.
        mView.setVisibility(View.VISIBLE);
    }

    public void stop() {
        L.d("animation stop, %s, %b, %b", mView.getTag(), mBlinkAnimator.isRunning(), mDisappearAnimator.isRunning());
        // Cleared before the blink is cancelled, because cancel also delivers onAnimationEnd, and
        // the flag must already be false so the loop does not restart.
        mBlinkAnimatorRunning = false;
        if (!mDisappearAnimator.isRunning()) {
            mBlinkAnimator.cancel();
            mDisappearAnimator.start();
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (animation == mBlinkAnimator && mBlinkAnimatorRunning) {
            L.d("animation blink end, restart, %s", mView.getTag());
            mBlinkAnimator.start();
        } else if (animation == mDisappearAnimator) {
            L.d("animateion disappear end, View GONE, %s", mView.getTag());
            mView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        if (animation == mBlinkAnimator) {
            L.d("animation blink cancelled, %s", mView.getTag());
        } else if (animation == mDisappearAnimator) {
            L.d("animation disappear cancelled, View GONE, %s", mView.getTag());
            // A fade cut short by start still hides the view, and start then makes it visible
            // again.
            mView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
