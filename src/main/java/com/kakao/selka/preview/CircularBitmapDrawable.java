/*
 * Draws a bitmap clipped to a circle centered in the canvas. A BitmapShader maps a crop rect of
 * the bitmap onto the drawn square. The crop starts as the bitmap's largest centered square.
 * setEditInfo replaces the crop and orientation and clears any explicit matrix, so the next draw
 * recomputes it with Util.getMatrix. A matrix from setMatrix is used until the next setEditInfo. A
 * null bitmap draws nothing.
 */
package com.kakao.selka.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.kakao.selka.util.Util;

public class CircularBitmapDrawable extends Drawable {

    final Bitmap mBitmap;

    private static final int DEFAULT_PAINT_FLAGS = Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG;

    private final BitmapShader mBitmapShader;

    private final Paint mPaint = new Paint(DEFAULT_PAINT_FLAGS);
    private final RectF mCropRect = new RectF();
    private Matrix mMatrix;
    private int mOrientation;

    public CircularBitmapDrawable(Bitmap bitmap) {
        mBitmap = bitmap;

        if (mBitmap != null) {
            initCropRect();
            mBitmapShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        } else {
            mBitmapShader = null;
        }

    }

    private void initCropRect() {
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        int size = Math.min(width, height);
        // For a 400x300 bitmap, size is 300 and the rect is (50,0,350,300).
        float left = (width - size) * 0.5f;
        float top = (height - size) * 0.5f;

        mCropRect.set(left, top, left + size, top + size);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mBitmap != null) {
            int canvasWidth = canvas.getWidth();
            int canvasHeight = canvas.getHeight();
            // For a 200x100 canvas, drawRect is (50,0,150,100). The corner radius of 50 turns the
            // rounded rect into a full circle.
            int desiredSize = Math.min(canvasWidth, canvasHeight);
            float left = (canvasWidth - desiredSize) * 0.5f;
            float top = (canvasHeight - desiredSize) * 0.5f;
            float cornerRadius = 0.5f * desiredSize;
            final RectF drawRect = new RectF(left, top, left + desiredSize, top + desiredSize);

            Matrix matrix = mMatrix;
            if (mMatrix == null) {
                // Without an explicit matrix, the matrix is recomputed from the crop and
                // orientation on every draw.
                matrix = Util.getMatrix(mCropRect, drawRect, mOrientation);
            }

            mBitmapShader.setLocalMatrix(matrix);
            mPaint.setShader(mBitmapShader);

            canvas.drawRoundRect(drawRect, cornerRadius, cornerRadius, mPaint);
        }
    }

    public void setCropRect(RectF drawRect) {
        setEditInfo(drawRect, mOrientation);
    }

    /**
     * Returns a copy, so callers can't change the stored crop.
     */
    public RectF getCroRect() {
        return new RectF(mCropRect);
    }

    public void setOrientation(int orientation) {
        // Passes its own mCropRect, so only the orientation changes; the explicit matrix is still
        // cleared.
        setEditInfo(mCropRect, orientation);
    }

    public int getOrientation() {
        return mOrientation;
    }

    public void setEditInfo(RectF cropRect, int orientation) {
        mCropRect.set(cropRect);
        mOrientation = orientation;
        // Dropping the explicit matrix makes draw derive a new one from the new crop and
        // orientation.
        mMatrix = null;
        invalidateSelf();
    }

    public void setMatrix(Matrix matrix) {
        mMatrix = matrix;
        invalidateSelf();
    }

    public Matrix getMatrix() {
        return mMatrix;
    }

    @Override
    public void setAlpha(int alpha) {
        int oldAlpha = mPaint.getAlpha();
        if (alpha != oldAlpha) {
            mPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the area outside the circle is left unpainted.
        return PixelFormat.TRANSLUCENT;
    }

    public static CircularBitmapDrawable create(Bitmap bitmap) {
        return new CircularBitmapDrawable(bitmap);
    }

    /**
     * Both setters clear the matrix and invalidate. The end result is the same as
     * setEditInfo(cropRect, orientation).
     */
    public static CircularBitmapDrawable create(Bitmap bitmap, RectF cropRect, int orientation) {
        CircularBitmapDrawable drawable = create(bitmap);
        drawable.setCropRect(cropRect);
        drawable.setOrientation(orientation);
        return drawable;
    }
}
