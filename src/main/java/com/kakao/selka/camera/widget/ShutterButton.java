/*
 * A shutter control that turns touches into capture callbacks. A tap reports a photo. A press held
 * past the start delay of a scale-up "bubble" starts video, and releasing it ends the video. In
 * animated-shot mode a press with a listener reports an animated capture instead. The button draws
 * one layered drawable whose layers are reached by id: a frame animation, outer and inner circles,
 * and a progress layer. Two value animators resize the view for collapse and cross-fade the
 * circles for animated-shot mode. The view's property animator plays the press bubble and its
 * rollback, and onTouchEvent, the bubble's start action and resetAnimation share the press and
 * capture flags.
 */
package com.kakao.selka.camera.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.kakao.selka.R;

public class ShutterButton extends ImageView {
    /**
     * The bubble waits this long after a press. Its start action is also what begins video, so a
     * press must last at least 300 ms to record.
     */
    private static final long DURATION_MIN_START = 300;
    private static final long DURATION_BUBBLE = 800;
    private static final long DURATION_ROLLBACK = 200;

    private ShutterButtonListener mListener;
    /** @see #setRecordingActionEnabled(boolean) */
    private boolean isEnabledEncoding;
    private boolean isCollapsed;
    private boolean isAnimatedShot;
    /**
     * True from ACTION_DOWN until up or cancel; the bubble's start action reads it to decide
     * whether to start video.
     */
    private boolean isPressed;

    private ValueAnimator mCollapseAnimator;
    private ValueAnimator mAnimatedShotAnimator;

    private float mScaleRatio;
    /**
     * Set only when the bubble's start action fires, so on release it tells a long press apart
     * from a tap.
     */
    private boolean mIsVideoCapturing;
    private LayerDrawable mPictureDrawable;

    public ShutterButton(Context context) {
        super(context);
        init(context);
    }

    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressLint("Recycle")
    private void init(final Context context) {
        mIsVideoCapturing = false;

        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        setCropToPadding(false);

        final Resources res = context.getResources();
        mPictureDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.img_shutter);
        setImageDrawable(mPictureDrawable);

        setRecordingActionEnabled(true);

        final int defaultSize = res.getDimensionPixelSize(R.dimen.shutter_button_size_video_default);
        final int bubbleSize = res.getDimensionPixelSize(R.dimen.shutter_button_size_video_max);
        final int collapseSize = res.getDimensionPixelSize(R.dimen.shutter_button_size_collapse);
        final int shotRadiusSize = res.getDimensionPixelSize(R.dimen.shutter_button_size_inner_circle);

        // Target scale of the bubble. For example, a 100 px maximum over an 80 px default size
        // gives 1.25.
        mScaleRatio = (float) bubbleSize / defaultSize;

        mCollapseAnimator = ValueAnimator.ofInt(defaultSize, collapseSize);
        mCollapseAnimator.setDuration(res.getInteger(android.R.integer.config_shortAnimTime));
        // Each frame writes the animated size into both width and height, so the view stays square
        // and is laid out again. This needs the view to already have layout params.
        mCollapseAnimator.addUpdateListener((animation) -> {
            final int dp = (int) animation.getAnimatedValue();
            final ViewGroup.LayoutParams lp = getLayoutParams();
            lp.height = dp;
            lp.width = dp;
            setLayoutParams(lp);
        });

        mAnimatedShotAnimator = ValueAnimator.ofInt(0, shotRadiusSize);
        mAnimatedShotAnimator.setDuration(res.getInteger(android.R.integer.config_shortAnimTime));
        // The two layers cross-fade: at fraction 0.5 each has alpha 127. Running in reverse hands
        // the visibility back to the outer circle.
        mAnimatedShotAnimator.addUpdateListener((animation) -> {
            final float fraction = animation.getAnimatedFraction();
            getBackgroundDrawable().setAlpha((int) ((1f - fraction) * 255));
            getAnimatedShotDrawable().setAlpha((int) (fraction * 255));
        });

        // The inner circle stays hidden until animated-shot mode is turned on.
        getAnimatedShotDrawable().setAlpha(0);
    }

    public void setListener(ShutterButtonListener listener) {
        mListener = listener;
    }

    /**
     * false로 설정하면 길게 눌러도 버튼 애니메이션과 onVideoCaptureStart 호출이 일어나지 않는다.<br />
     * 기본값은 true
     */
    public void setRecordingActionEnabled(boolean enabled) {
        isEnabledEncoding = enabled;
    }

    public void setCollapse(boolean isCollapse) {
        // Passing the current value does nothing. A real change cancels any running resize before
        // playing forward or backward.
        if (isCollapsed != isCollapse) {
            isCollapsed = isCollapse;
            mCollapseAnimator.cancel();

            if (isCollapsed) {
                mCollapseAnimator.start();
            } else {
                mCollapseAnimator.reverse();
            }
        }
    }

    public void setAnimatedShot(boolean enabled) {
        if (isAnimatedShot != enabled) {
            isAnimatedShot = enabled;
            mAnimatedShotAnimator.cancel();

            if (isAnimatedShot) {
                mAnimatedShotAnimator.start();
            } else {
                mAnimatedShotAnimator.reverse();
            }
        }
    }

    public boolean isAnimatedShot() {
        return isAnimatedShot;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        final AnimationDrawable animation =
                (AnimationDrawable) mPictureDrawable.findDrawableByLayerId(R.id.animation);

        // Enabling the button runs the frame animation layer, and disabling it stops that layer.
        if (enabled) {
            animation.start();
        } else {
            animation.stop();
        }
    }

    public AnimationDrawable getAnimationDrawable() {
        return (AnimationDrawable) mPictureDrawable.findDrawableByLayerId(R.id.animation);
    }

    public Drawable getAnimatedShotDrawable() {
        return mPictureDrawable.findDrawableByLayerId(R.id.innerCircle);
    }

    public Drawable getBackgroundDrawable() {
        return mPictureDrawable.findDrawableByLayerId(R.id.outerCircle);
    }

    /**
     * 0~1 값에 따라 Progress의 영역을 설정함
     */
    public void setProgress(float progress) {
        // Progress is ignored in animated-shot mode. Otherwise progress 0.5 sets the level to 50.
        if (!isAnimatedShot) {
            final Drawable pd = getProgressDrawable();
            if (pd != null) {
                pd.setLevel((int) (100 * progress));
            }
        }
    }

    private Drawable getProgressDrawable() {
        return mPictureDrawable.findDrawableByLayerId(android.R.id.progress);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isPressed = true;
                if (mListener != null) {
                    mListener.onPrepareCapture();
                    // With a listener in animated-shot mode the press ends here, with no pivot and
                    // no bubble. The later ACTION_UP skips pictureCapture because the mode is
                    // still on.
                    if (isAnimatedShot) {
                        mListener.onAnimatedCapture();
                        break;
                    }
                }

                ViewCompat.setPivotY(ShutterButton.this, getBottom() * 0.9f);

                if (isEnabledEncoding) {
                    // Stops any rollback still in progress so the bubble starts from a clean
                    // animator.
                    animate().cancel();
                    animate().setStartDelay(DURATION_MIN_START)
                             .setDuration(DURATION_BUBBLE)
                             .setInterpolator(new DecelerateInterpolator())
                             .scaleX(mScaleRatio)
                             .scaleY(mScaleRatio)
                             .withStartAction(() -> {
                                 // The press may have ended during the 300 ms delay. Both flags
                                 // are checked again before hiding the frame animation and
                                 // starting video.
                                 if (isPressed && isEnabledEncoding) {
                                     final AnimationDrawable ad = getAnimationDrawable();
                                     ad.setAlpha(0);
                                     ad.setVisible(false, false);
                                     ad.stop();

                                     videoCaptureStart();
                                 }
                             });
                }
                break;

            case MotionEvent.ACTION_UP:
                isPressed = false;

                // The bubble and progress are rolled back before the listener is told about the
                // capture.
                resetAnimation();

                // A release before the bubble started is treated as a tap, unless animated-shot
                // mode is on.
                if (mIsVideoCapturing) {
                    videoCaptureEnd();
                } else if (!isAnimatedShot) {
                    pictureCapture();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                isPressed = false;

                resetAnimation();

                // A cancelled gesture ends any running video but never counts as a tap.
                if (mIsVideoCapturing) {
                    videoCaptureEnd();
                }
                break;
        }
        return true;
    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();

        // The capture flag is cleared here without calling onVideoCaptureEnd.
        mIsVideoCapturing = false;
        resetAnimation();
    }

    private void resetAnimation() {
        // Clearing the start action before cancelling keeps a bubble that has not yet started from
        // starting video after the release.
        animate().withStartAction(null).cancel();

        setProgress(0);

        final AnimationDrawable ad = getAnimationDrawable();
        // This restores the frame animation layer that the bubble's start action hid, fading its
        // alpha from its current value back to 255.
        ad.setVisible(true, true);
        ObjectAnimator.ofInt(ad, "alpha", DrawableCompat.getAlpha(ad), 255).start();

        // Shrinks the button back to its normal size, with a short anticipating overshoot.
        animate().setDuration(DURATION_ROLLBACK)
                 .setInterpolator(new AnticipateInterpolator())
                 .scaleX(1)
                 .scaleY(1);
    }

    private void pictureCapture() {
        if (mListener != null) {
            mListener.onPictureCaptureClicked();
        }
    }

    private void videoCaptureStart() {
        mIsVideoCapturing = true;

        if (mListener != null) {
            mListener.onVideoCaptureStart();
        }
    }

    private void videoCaptureEnd() {
        mIsVideoCapturing = false;

        if (mListener != null) {
            mListener.onVideoCaptureEnd();
        }
    }

    /**
     * All callbacks are made from the touch handler and the bubble's start action.
     * onPrepareCapture comes first on every press that has a listener.
     */
    public interface ShutterButtonListener {
        void onPrepareCapture();

        void onAnimatedCapture();

        void onPictureCaptureClicked();

        void onVideoCaptureStart();

        void onVideoCaptureEnd();
    }
}
