/*
 * Holds the crop and rotation state being edited and turns gestures into changes to it. mInfo is
 * the live state, mPrevInfo is a snapshot taken just before each animated change, and
 * mEditStartInfo is the gesture-start state that move and pinch deltas are applied to. A change
 * that should show at once goes out through onChange with mInfo itself. A change that should
 * settle goes out through onAnimation, with mInfo as the target and mPrevInfo as the origin.
 * setMediaInfo must come before any gesture or rotate call.
 */
package com.kakao.selka.edit;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.NonNull;

import com.kakao.selka.common.MediaInfo;
import com.kakao.selka.util.L;

public class EditControl {

    public static final int MODE_NONE = 0;
    public static final int MODE_ROTATE_90 = 1;
    public static final int MODE_MOVE = 2;
    public static final int MODE_MOVE_ZOOM = 3;

    public interface OnChangeListener {
        void onChange(final int mode, final MediaInfo info);
        void onAnimation(final int mode, final MediaInfo toInfo, final MediaInfo fromInfo);
    }

    private final OnChangeListener mChangeListener;
    private RectF mViewRect = new RectF();

    private MediaInfo mInfo;
    private MediaInfo mPrevInfo;
    /**
     * Base for the current gesture: every move delta and scale applies to it rather than to mInfo,
     * so deltas are totals since the gesture began.
     */
    private MediaInfo mEditStartInfo;
    /**
     * Turns view-pixel deltas into bitmap-space offsets; rebuilt from the current rotation and
     * crop width.
     */
    private Matrix mViewToDataMatrix = new Matrix();

    public EditControl(final Context context, final OnChangeListener changeListener) {
        mChangeListener = changeListener;
    }

    public void setViewRect(RectF rectF) {
        mViewRect.set(rectF);
        // The first notification waits until both the view rect and the media info are known;
        // whichever of them arrives last triggers it.
        if (mInfo != null) {
            delegateChangeListener(MODE_NONE);
        }
    }

    public void setMediaInfo(@NonNull MediaInfo mediaInfo) {
        mInfo = MediaInfo.create(mediaInfo);
        mPrevInfo = MediaInfo.create(mediaInfo);
        mEditStartInfo = MediaInfo.create(mediaInfo);

        if (!mViewRect.isEmpty()) {
            delegateChangeListener(MODE_NONE);
        }
    }

    public MediaInfo getMediaInfo() {
        if (mInfo != null) {
            mInfo.adjustCropRect();
            mInfo.adjustRotate();
        }
        return mInfo;
    }

    /**
     * Called when a main settle animation ends. Publishes the normalized state, so the receiver
     * gets mInfo itself back after the interpolated frames.
     */
    public void onAnimationEnd() {
        mInfo.adjustCropRect();
        mInfo.adjustRotate();
        delegateChangeListener(MODE_NONE);
    }

    public void rotate90degrees() {
        updatePrevInfo();
        mInfo.rotate90degrees();
        delegateAnimationListener(MODE_ROTATE_90);
    }

    public void rotate(int degrees, boolean immediately) {
        updatePrevInfo();
        mInfo.setRotation(mInfo.getRotation() + degrees);
        L.d("rotate %s %s", degrees, immediately);
        if (immediately) {
            delegateChangeListener(MODE_NONE);
        } else {
            // A non-immediate rotation reuses the 90-degree mode, so the main animator runs it
            // from mPrevInfo to the new rotation.
            delegateAnimationListener(MODE_ROTATE_90);
        }
    }

    public void moveStart() {
        updateCoordChangeMatrix();
        updateEditStartInfo();
        delegateChangeListener(MODE_MOVE);
    }

    public void moveEnd() {
        updatePrevInfo();
        RectF cropRect = mInfo.getBitmapCropRect();
        RectF bitmapRect = mInfo.getBitmapRect();
        // Rubber-banding can leave the crop partly outside the bitmap after a drag; this pulls it
        // back by the overshoot and animates the return.
        if (!bitmapRect.contains(cropRect)) {
            PointF over = getPositionOver(cropRect, bitmapRect);
            cropRect.offset(-over.x, -over.y);
            mInfo.setBitmapCropRect(cropRect);
        }
        delegateAnimationListener(MODE_MOVE);
    }

    public void zoomStart() {
        delegateChangeListener(MODE_MOVE_ZOOM);
    }

    public void zoomEnd() {
        updatePrevInfo();
        RectF cropRect = mInfo.getBitmapCropRect();
        // Target 1 with dragging off only hard-clamps the current size into the min and max
        // limits, dropping any rubber-band excess.
        float adjustScale = getAdjustScale(1f, cropRect, mInfo.getBitmapRect(), false);
        applyScaleToRect(cropRect, adjustScale);
        mInfo.setBitmapCropRect(cropRect);

        RectF editStartCircle = mEditStartInfo.getBitmapCropRect();
        // Resizes the gesture base to the settled crop size around its own centre, so a one-finger
        // drag after the pinch starts from the new size.
        mEditStartInfo.setBitmapCroRect(editStartCircle.centerX(), editStartCircle.centerY(),
                cropRect.width() * 0.5f);
        delegateAnimationListener(MODE_MOVE_ZOOM);
    }

    public void move(float dX, float dY) {
        updateInfoMovingZooming(dX, dY, 1f);
        delegateChangeListener(MODE_MOVE);
    }

    public void moveNZoom(float dX, float dY, float scale) {
        updateInfoMovingZooming(dX, dY, scale);
        delegateChangeListener(MODE_MOVE_ZOOM);
    }

    private void updateInfoMovingZooming(float dX, float dY, float scale) {
        final RectF imageRect = mInfo.getBitmapRect();
        final RectF startBitmapCircle = mEditStartInfo.getBitmapCropRect();
        final RectF dragRectCircle = mEditStartInfo.getBitmapCropRect();
        // Two versions of the same base: the rubber-banded size is what is shown, and the
        // hard-clamped size sets the bounds used for the offset clamp.
        final float adjustDragScale = getAdjustScale(scale, startBitmapCircle, imageRect, true);
        final float adjustScale = getAdjustScale(scale, startBitmapCircle, imageRect, false);

        applyScaleToRect(startBitmapCircle, adjustScale);
        applyScaleToRect(dragRectCircle, adjustDragScale);

        final PointF adjustOffset = getAdjustOffset(dX, dY, startBitmapCircle, imageRect, true);
        dragRectCircle.offset(adjustOffset.x, adjustOffset.y);

        mInfo.setBitmapCropRect(dragRectCircle);
        // The crop width just changed, so the view-to-bitmap mapping is rebuilt for the next
        // event.
        updateCoordChangeMatrix();
    }

    /**
     * Returns the factor to use instead of targetScale so that width and height stay between the
     * minimum crop size and the image size. With dragable set, a damped overshoot is allowed: up
     * to the minimum size below the limit and up to a tenth of the image size above it. Example:
     * target 2, crop 400 wide, image 600 wide. The plain result is 600/400 = 1.5; dragging adds (1
     * - 1/(200*0.55/60 + 1))*60 ≈ 38.8, giving about 1.6.
     */
    private float getAdjustScale(final float targetScale, final RectF cropRect,
                                 final RectF imageRect, final boolean dragable) {
        final float maxWidth = imageRect.width();
        final float maxHeight = imageRect.height();
        final float minWidth = mInfo.getMinCropSize();
        final float minHeight = minWidth;
        final float width = cropRect.width();
        final float height = cropRect.height();
        float hRatio = targetScale, wRatio = targetScale;


        float tempWidth = width * targetScale;
        float tempHeight = height * targetScale;

        if(tempWidth < minWidth) {
            float rubberBandOver = 0;
            if (dragable) {
                rubberBandOver = adjustOverValue(tempWidth - minWidth, minWidth);
            }
            tempWidth = minWidth + rubberBandOver;
            wRatio = tempWidth / width;
        } else if (tempWidth > maxWidth) {
            float rubberBandOver = 0;
            if (dragable) {
                rubberBandOver = adjustOverValue(tempWidth - maxWidth, 0.1f * maxWidth);
            }
            tempWidth = maxWidth + rubberBandOver;
            wRatio = tempWidth / width;
        }

        if(tempHeight < minHeight) {
            float rubberBandOver = 0;
            if (dragable) {
                rubberBandOver = adjustOverValue(tempHeight - minHeight, minHeight);
            }
            tempHeight = minHeight + rubberBandOver;
            hRatio = tempHeight / height;
        } else if (tempHeight > maxHeight) {
            float rubberBandOver = 0;
            if (dragable) {
                rubberBandOver = adjustOverValue(tempHeight - maxHeight, 0.1f * maxHeight);
            }
            tempHeight = maxHeight + rubberBandOver;
            hRatio = tempHeight / height;
        }

        // If a limit reduced a ratio, the smaller ratio wins, so an oversized crop fits both
        // dimensions. Otherwise the larger ratio wins, so an undersized crop reaches the minimum
        // in both.
        if (wRatio < targetScale || hRatio < targetScale) {
            return  Math.min(wRatio, hRatio);
        } else  {
            return Math.max(wRatio, hRatio);
        }
    }

    private static void applyScaleToRect(final RectF rect, final float scale) {
        final Matrix resizeMatrix = new Matrix();
        resizeMatrix.postScale(scale, scale, rect.centerX(), rect.centerY());
        resizeMatrix.mapRect(rect);
    }

    private PointF getAdjustOffset(final float dX, final float dY, final RectF cropRect,
                                   final RectF imageRect, final boolean dragable) {
        // Treated as a vector: the matrix holds only rotation and scale, so mapping the point maps
        // the delta.
        final float[] newDeltaTemp = {dX, dY};
        mViewToDataMatrix.mapPoints(newDeltaTemp);

        final RectF cropRectTemp = new RectF(cropRect);
        cropRectTemp.offset(newDeltaTemp[0], newDeltaTemp[1]);
        // Subtracting the overshoot lands the rect exactly on the bitmap edge. With dragable set,
        // a damped part is added back, limited to a tenth of the image size divided by the view
        // scale.
        final PointF pos = getPositionOver(cropRectTemp, imageRect);

        final float viewScale = mInfo.getViewScaleFromBitmap(mViewRect);

        return new PointF(
                newDeltaTemp[0] - pos.x +
                        (dragable ? adjustOverValue(pos.x, imageRect.width() * 0.1f / viewScale) : 0),
                newDeltaTemp[1] - pos.y +
                        (dragable ? adjustOverValue(pos.y, imageRect.height() * 0.1f / viewScale) : 0));
    }

    private static PointF getPositionOver(final RectF circle, final RectF rect) {
        final PointF result = new PointF();
        final RectF over = getOver(circle, rect);
        // A crop wider than the bitmap cannot fit, so it is centred. Otherwise the side that
        // sticks out gives the pull-back distance, e.g. a left edge 20 past the bitmap gives -20.
        if (circle.width() > rect.width()) {
            result.x = circle.centerX() - rect.centerX();
        } else {
            result.x = (over.left == 0 ) ? over.right : over.left;
        }
        if (circle.height() > rect.height()) {
            result.y = circle.centerY() - rect.centerY();
        } else {
            result.y = ((over.top == 0 ) ? over.bottom : over.top);
        }
        return result;
    }

    private static RectF getOver(final RectF circle, final RectF rect) {
        final RectF result= new RectF();
        // Left and top are zero or negative, right and bottom zero or positive; each gives how far
        // that edge lies outside rect.
        result.left = Math.min(0f, circle.left - rect.left);
        result.top = Math.min(0f, circle.top - rect.top);
        result.right = Math.max(0f, circle.right - rect.right);
        result.bottom= Math.max(0f, circle.bottom - rect.bottom);
        return result;
    }

    private static float adjustOverValue(float value, float range) {
        int w = 0;
        if (value < 0) {
            w = -1;
        } else {
            w = 1;
        }

        float result = 0f;
        if (value != 0f) {
            // Damping works on the magnitude and the sign is restored afterwards; a zero value
            // stays zero.
            result = getRubberBandValue(w * value, range, 0.55f);
        }
        return (w * result);
    }

    private static float getRubberBandValue(float offset, float dimension, float coeff) {
        // Grows about as offset*coeff near zero and approaches dimension without reaching it; e.g.
        // offset equal to dimension with coeff 0.55 gives about 0.355*dimension.
        float result = (1.0f - (1.0f / (offset*coeff/dimension + 1.0f))) * dimension;
        return result;
    }

    private void updatePrevInfo() {
        mPrevInfo.set(mInfo);
    }

    private void updateEditStartInfo() {
        mEditStartInfo.set(mInfo);
    }

    private void updateCoordChangeMatrix() {
        // The scale is view width over crop width; inverting rotate-then-scale yields the
        // view-to-bitmap mapping.
        final float scale = mViewRect.width() / mInfo.getBitmapCropRect().width();

        final Matrix m = new Matrix();
        m.postRotate(mInfo.getRotation());
        m.postScale(scale, scale);
        m.invert(mViewToDataMatrix);
    }

    private void delegateChangeListener(final int mode) {
        mChangeListener.onChange(mode, mInfo);
    }

    private void delegateAnimationListener(final int mode) {
        mChangeListener.onAnimation(mode, mInfo, mPrevInfo);
    }

}
