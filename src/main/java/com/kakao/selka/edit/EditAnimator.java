/*
 * Drives the settle animations that run after an edit gesture or rotation ends. start records the
 * mode and the from and to states, then runs one of two 0-to-1 animators that share a duration.
 * The main animator blends rotation and crop rect through interpolated and hands each frame to the
 * Listener. The zoom animator blends only the view scale. setViewRect must supply the view rect
 * before a zoom start or any interpolation, because both scales are measured against it.
 */
package com.kakao.selka.edit;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.RectF;
import android.support.annotation.NonNull;

import com.kakao.selka.R;
import com.kakao.selka.common.MediaInfo;

public class EditAnimator {

    public interface Listener {
        void onAnimationStart(final int mode);
        void onAnimationEnd(final int mode);
        /**
         * Receives a new MediaInfo for each frame, built from the from state; mode is the value
         * stored by the last start.
         */
        void onAnimationUpdate(final int mode, final MediaInfo animationInfo);
        void onZoomAnimationUpdate(float scale);
        /**
         * Also fires when the zoom animator is cancelled, because Android follows cancel with
         * onAnimationEnd.
         */
        void onZoomAnimationEnd();
    }

    private Listener mListener;
    private ValueAnimator mAnimator;
    private ValueAnimator mZoomAnimator;

    private MediaInfo mFromInfo;
    private MediaInfo mToInfo;
    private RectF mViewRect;
    private float mZoomFrom = 1f;
    private float mZoomTo = 1f;
    /**
     * Mode passed to the most recent start; every main-animator callback reports this value.
     */
    private int mMode;

    /**
     * Forwards only start and end. A cancelled animation still reports its end here, so end
     * handling runs even when frames are cut short.
     */
    private ValueAnimator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(final Animator animator) {
            mListener.onAnimationStart(mMode);
        }
        @Override
        public void onAnimationEnd(final Animator animator) {
            mListener.onAnimationEnd(mMode);
        }
        @Override
        public void onAnimationCancel(final Animator animator) {}
        @Override
        public void onAnimationRepeat(final Animator animator) {}
    };

    private ValueAnimator.AnimatorListener mZoomAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(final Animator animator) {
        }
        @Override
        public void onAnimationEnd(final Animator animator) {
            mListener.onZoomAnimationEnd();
        }
        @Override
        public void onAnimationCancel(final Animator animator) {}
        @Override
        public void onAnimationRepeat(final Animator animator) {}
    };

    private ValueAnimator.AnimatorUpdateListener mAnimatorUpdateListener =
            new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(final ValueAnimator animator) {
            // The animator runs from 0 to 1 through its default interpolator, so the value is used
            // directly as the blend fraction.
            final float interpolatedTime = (float) animator.getAnimatedValue();
            final MediaInfo info = interpolated(mFromInfo, mToInfo, interpolatedTime);
            mListener.onAnimationUpdate(mMode, info);
        }
    };

    private ValueAnimator.AnimatorUpdateListener mZoomAnimatorUpdateListener =
            new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(final ValueAnimator animator) {
            final float interpolatedTime = (Float) animator.getAnimatedValue();
            // Linear blend, e.g. 1.0 to 2.0 at fraction 0.25 gives 1.25.
            final float updateZoom = mZoomFrom + (mZoomTo - mZoomFrom) * interpolatedTime;
            mListener.onZoomAnimationUpdate(updateZoom);
        }
    };

    public EditAnimator(final Context context, final Listener listener) {
        mListener = listener;

        final int animTime =
                context.getResources().getInteger(R.integer.edit_image_animTime);

        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(animTime);
        mAnimator.addListener(mAnimatorListener);
        mAnimator.addUpdateListener(mAnimatorUpdateListener);

        mZoomAnimator = ValueAnimator.ofFloat(0f, 1f);
        mZoomAnimator.setDuration(animTime);
        mZoomAnimator.addListener(mZoomAnimatorListener);
        mZoomAnimator.addUpdateListener(mZoomAnimatorUpdateListener);
    }

    public void setViewRect(RectF rect) {
        mViewRect = rect;
    }

    public void start(final int mode, @NonNull final MediaInfo to, @NonNull final MediaInfo from) {
        mMode = mode;
        mToInfo = to;
        mFromInfo = from;
        // Zoom mode animates only the scale, read from both states against the current view rect;
        // the main animator is not started.
        if (mode == EditControl.MODE_MOVE_ZOOM) {
            mZoomFrom = from.getViewScaleFromBitmap(mViewRect);
            mZoomTo = to.getViewScaleFromBitmap(mViewRect);
            mZoomAnimator.start();
        } else if (mode == EditControl.MODE_ROTATE_90 || mode == EditControl.MODE_MOVE) {
            mAnimator.start();
        } else {
            // Other modes get no frames. Starting and cancelling at once makes the main listener
            // report start and then end for this mode, so end handling runs immediately.
            mAnimator.start();
            mAnimator.cancel();
        }
    }

    public void cancel(boolean includeZoom) {
        mAnimator.cancel();
        // With includeZoom false, a move animation stops while a zoom settle keeps running.
        if (includeZoom) mZoomAnimator.cancel();
    }

    public MediaInfo interpolated(@NonNull final MediaInfo from, @NonNull final MediaInfo to,
                                  final float interpolatedTime) {
        // The result starts from the from state, so any field not blended below keeps its from
        // value.
        final MediaInfo result = MediaInfo.create(from);

        interpolatedRotation(result, from, to, interpolatedTime);
        interpolatedCropRect(result, from, to, interpolatedTime);

        return result;
    }

    private void interpolatedRotation(MediaInfo result, MediaInfo from, MediaInfo to,
                                      float interpolatedTime) {
        final float fromRotation = from.getRotation();
        final float toRotation = to.getRotation();
        // Rotation is blended linearly and rounded, e.g. 0 to 90 at 0.5 gives 45.
        result.setRotation(Math.round(fromRotation + (toRotation - fromRotation) * interpolatedTime));
    }

    private void interpolatedCropRect(MediaInfo result, MediaInfo from, MediaInfo to,
                                      float interpolatedTime) {
        final RectF fromCropRect = from.getBitmapCropRect();
        final RectF toCropRect = to.getBitmapCropRect();
        final float fromScale = from.getViewScaleFromBitmap(mViewRect);
        final float toScale = to.getViewScaleFromBitmap(mViewRect);

        final float rScale = fromScale + (toScale - fromScale) * interpolatedTime;
        float rProgress = interpolatedTime;
        // When the scale changes, remap progress so the crop rect follows the interpolated view scale
        if (fromScale != toScale) {
            // Remaps the fraction so it is linear in 1/scale. With fromScale 2, toScale 1 and time
            // 0.5, rScale is 1.5 and rProgress is 1*0.5/(1.5*1) = 1/3, which equals (1/1.5 -
            // 1/2)/(1 - 1/2). It is 0 at time 0 and 1 at time 1, so the rect still ends exactly on
            // the target.
            rProgress = toScale * (fromScale - rScale) / (rScale * (fromScale - toScale));
        }
        final RectF resultRect = new RectF();
        resultRect.left = fromCropRect.left + (toCropRect.left - fromCropRect.left) * rProgress;
        resultRect.top = fromCropRect.top + (toCropRect.top - fromCropRect.top) * rProgress;
        resultRect.right = fromCropRect.right + (toCropRect.right - fromCropRect.right) * rProgress;
        resultRect.bottom = fromCropRect.bottom + (toCropRect.bottom - fromCropRect.bottom) * rProgress;

        result.setBitmapCropRect(resultRect);
    }

}
