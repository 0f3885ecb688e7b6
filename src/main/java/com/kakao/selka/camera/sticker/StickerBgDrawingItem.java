/*
 * Lazily computes the matrix that places a background sticker on the canvas. It scales the whole
 * layout by canvas width over a reference width and anchors it to the edge or centre named by the
 * item's base point. getMatrix builds the matrix on first use and caches it until invalidateMatrix
 * clears the flag.
 */
package com.kakao.selka.camera.sticker;

import android.opengl.Matrix;

import com.kakao.fotocell.webplibrary.WebpImage;
import com.kakao.selka.camera.sticker.model.StickerBasePoint;
import com.kakao.selka.camera.sticker.model.StickerItem;

public class StickerBgDrawingItem extends StickerDrawingItem {
    private int mRefBackgroundWidth;
    private float[] mMatrix;
    private boolean mMatrixCalculated;

    public StickerBgDrawingItem(StickerItem stickerItem, WebpImage images, int refBgWidth) {
        super(stickerItem, images);

        mRefBackgroundWidth = refBgWidth;
        mMatrix = new float[16];
        Matrix.setIdentityM(mMatrix, 0);
        mMatrixCalculated = false;
    }

    @Override
    public float[] getMatrix() {
        if (mMatrixCalculated == false) {
            updateStickerMatrix();
            mMatrixCalculated = true;
        }
        return mMatrix;
    }

    @Override
    public void invalidateMatrix() {
        mMatrixCalculated = false;
    }

    private void updateStickerMatrix() {
        int bgWidth = getCanvasWidth();
        int bgHeight = getCanvasHeight();

        if (bgWidth == 0 || bgHeight == 0) {
            mMatrixCalculated = false;
            return;
        }

        int w = getWidth();
        int h = getHeight();

        float hw = w / 2.0f;
        float hh = h / 2.0f;
        float hbw = bgWidth / 2.0f;
        float hbh = bgHeight / 2.0f;
        float ratio = (float)bgWidth / mRefBackgroundWidth;
        float dx = 0, dy = 0;

        // Ortho projection in canvas units centred on 0, so x spans -hbw..hbw. The later calls act
        // on points in reverse order: flip, size, place, then the ratio scale.
        Matrix.orthoM(mMatrix, 0, -hbw, hbw, -hbh, hbh, -1.0f, 1.0f);

        StickerBasePoint basePoint = mStickerItem.getBasePoint();

        // d is the negated anchor. The translate-scale-translate below maps p to ratio·(p + d) −
        // d, which keeps the point −d fixed; B_LEFT, for example, fixes x = −hbw, the left edge. A
        // null or unlisted base point leaves d at 0, so the layout scales about the centre.
        if (basePoint != null) {
            switch (basePoint) {
                case B_LEFT:
                    dx = hbw;
                    dy = 0;
                    break;
                case B_CENTER:
                    dx = 0;
                    dy = 0;
                    break;
                case B_RIGHT:
                    dx = -hbw;
                    dy = 0;
                    break;
                case B_TOP:
                    dx = 0;
                    dy = -hbh;
                    break;
                case B_BOTTOM:
                    dx = 0;
                    dy = hbh;
                    break;
            }
        }

        Matrix.translateM(mMatrix, 0, -dx, -dy, 0.0f);
        Matrix.scaleM(mMatrix, 0, ratio, ratio, 1.0f);
        Matrix.translateM(mMatrix, 0, dx, dy, 0.0f);

        dx = 0;
        dy = 0;

        // Places the sticker centre just inside the anchored edge, plus its x and y offset.
        // Example: canvas 1080 wide, reference 720 (ratio 1.5), B_LEFT, sticker 200 wide, x 10
        // gives dx = −540 + 100 + 10 = −430, which the ratio scale about −540 moves to −375.
        // Without a base point the offsets are not read.
        if (basePoint != null) {
            int sdx = mStickerItem.getX();
            int sdy = mStickerItem.getY();

            switch (basePoint) {
                case B_LEFT:
                    dx = -hbw + hw + sdx;
                    dy = sdy;
                    break;
                case B_CENTER:
                    dx = sdx;
                    dy = sdy;
                    break;
                case B_RIGHT:
                    dx = hbw - hw + sdx;
                    dy = sdy;
                    break;
                case B_TOP:
                    dx = sdx;
                    dy = hbh - hh + sdy;
                    break;
                case B_BOTTOM:
                    dx = sdx;
                    dy = -hbh + hh + sdy;
                    break;
            }
        }

        Matrix.translateM(mMatrix, 0, dx, dy, 0.0f);
        // Scales the unit square −1..1 to the sticker's width and height, after a 180° turn about
        // x that mirrors y.
        Matrix.scaleM(mMatrix, 0, hw, hh, 1.0f);
        Matrix.rotateM(mMatrix, 0, 180.0f, 1.0f, 0.0f, 0.0f);
    }
}
