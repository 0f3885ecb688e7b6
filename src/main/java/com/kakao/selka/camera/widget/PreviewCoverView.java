/*
 * An overlay that covers the camera preview. closeCurtain makes it visible and fully opaque at
 * once, and openCurtain fades its alpha to zero over 300 ms. The animator's end callback moves the
 * status from opening to opened, or from closing to closed, and hides the view once it is open. A
 * request made while the fade is in the closing phase is deferred and posted to the view's message
 * queue.
 */
package com.kakao.selka.camera.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.kakao.selka.util.L;

public class PreviewCoverView extends View implements Animator.AnimatorListener {
    private static final int STATUS_OPENING = 1;
    private static final int STATUS_OPENED = 2;
    private static final int STATUS_CLOSING = 3;
    private static final int STATUS_CLOSED = 4;

    private static final String ANIMATOR_PROPERTY = "alpha";
    private static final int ANIMATOR_DURATION = 300;
    private static final float ALPHA_OPAQUE = 1.0f;
    private static final float ALPHA_TRANSPARENT = 0.0f;

    private ObjectAnimator mAnimator;

    /**
     * The status starts as opened, so openCurtain does nothing until closeCurtain has been called.
     */
    private int mStatus = STATUS_OPENED;
    private boolean tempOpening = false;
    private boolean tempClosing = false;

    public PreviewCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The first run would go from the view's alpha at construction to transparent; openCurtain
        // resets the values to opaque-to-transparent before starting from a closed state.
        mAnimator = ObjectAnimator.ofFloat(this, ANIMATOR_PROPERTY, getAlpha(), ALPHA_TRANSPARENT);
        mAnimator.setDuration(ANIMATOR_DURATION);
        mAnimator.addListener(this);
    }

    public void openCurtain() {
        L.d("SwitchingCurtainView:openCurtain - %b, %d", mAnimator.isRunning(), mStatus);
        if (mAnimator.isRunning()) {
            // A second open request during a running fade is ignored.
            if (mStatus == STATUS_OPENING) return;
            if (mStatus == STATUS_CLOSING) {
                tempClosing = true;
                return;
            }
        } else if (mStatus == STATUS_OPENED) {
            return;
        } else {
            // Opening from a closed cover always restarts the fade from full opacity.
            mAnimator.setFloatValues(ALPHA_OPAQUE, ALPHA_TRANSPARENT);
        }

        mStatus = STATUS_OPENING;
        mAnimator.start();
    }

    public void closeCurtain() {
        // The status is set to closed before cancel, because cancel triggers onAnimationEnd. That
        // callback then matches neither branch and does not hide the view that is being closed.
        mStatus = STATUS_CLOSED;
        mAnimator.cancel();
        setVisibility(View.VISIBLE);
        setAlpha(ALPHA_OPAQUE);
    }

    @Override
    public void onAnimationStart(Animator animation) {
        L.d("SwitchingCurtainView:onAnimationStart - %b, %d", mAnimator.isRunning(), mStatus);
        // The view may be GONE from a previous open, so it is made visible again for the fade.
        setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        L.d("SwitchingCurtainView:onAnimationEnd - %b, %d", mAnimator.isRunning(), mStatus);
        if (mStatus == STATUS_CLOSING) {
            mStatus = STATUS_CLOSED;
            if (tempClosing) {
                tempClosing = false;
                // Posting runs openCurtain after this callback has returned, when the animator no
                // longer reports itself as running.
                post(new Runnable() {
                    @Override
                    public void run() {
                        openCurtain();
                    }
                });
            }

        } else if (mStatus == STATUS_OPENING) {
            mStatus = STATUS_OPENED;
            if (tempOpening) {
                tempOpening = false;
                post(new Runnable() {
                    @Override
                    public void run() {
                        closeCurtain();
                    }
                });
            }
        }

        // Only a finished open hides the view. A closed cover stays visible and opaque.
        if (mStatus == STATUS_OPENED) setVisibility(View.GONE);
    }

    @Override
    public void onAnimationCancel(Animator animation) {}

    @Override
    public void onAnimationRepeat(Animator animation) {}
}
