/*
 * Positions a sticker on a detected face by building a 4x4 GL matrix each time getMatrix is
 * called. Callers must supply the canvas size, a FaceInfo and a face matrix before asking for the
 * matrix. The sticker's base point is picked from the FaceInfo landmarks and mapped through the
 * face matrix into canvas coordinates. The sticker is then rotated by the face roll plus the face
 * orientation, and scaled by how wide the face is compared with the reference width.
 */
package com.kakao.selka.camera.sticker;

import android.opengl.Matrix;

import com.kakao.facialfeaturedetection.FaceInfo;
import com.kakao.fotocell.webplibrary.WebpImage;
import com.kakao.selka.camera.sticker.model.StickerBasePoint;
import com.kakao.selka.camera.sticker.model.StickerItem;

public class StickerFaceDrawingItem extends StickerDrawingItem {
    private int mRefFaceWidth;
    private float[] mFaceMatrix;

    private FaceInfo mFaceInfo;

    private float[] mFacePt;
    private float[] mMatrix;

    public StickerFaceDrawingItem(StickerItem stickerItem, WebpImage image, int refFaceWidth) {
        super(stickerItem, image);

        mRefFaceWidth = refFaceWidth;
        mMatrix = new float[16];
        Matrix.setIdentityM(mMatrix, 0);
        // The vector at offset 4 is the landmark input and offset 0 receives the transformed
        // point. Until a base point is set, the point stays at the origin, i.e. the canvas centre.
        mFacePt = new float[]{0, 0, 0, 1, 0, 0, 0, 1};
    }

    @Override
    public float[] getMatrix() {
        updateStickerMatrix();
        return mMatrix;
    }

    /**
     * Nothing to do, because getMatrix rebuilds the matrix on every call.
     */
    @Override
    public void invalidateMatrix() {

    }

    public void setFaceMatrix(float[] faceMatrix) {
        mFaceMatrix = faceMatrix;
    }

    public void setFaceInfo(FaceInfo faceInfo) {
        mFaceInfo = faceInfo;
    }

    private void updateStickerMatrix() {
        final int canvasWidth = getCanvasWidth();
        final int canvasHeight = getCanvasHeight();

        // With no canvas size yet, the previous matrix is returned (identity at first).
        if (canvasWidth == 0 || canvasHeight == 0) {
            return;
        }

        final float imageX = getWidth() / 2f;
        final float imageY = getHeight() / 2f;
        final float canvasX = canvasWidth / 2f;
        final float canvasY = canvasHeight / 2f;

        int xDistance = mFaceInfo.bound_left_x - mFaceInfo.bound_right_x;
        int yDistance = mFaceInfo.bound_left_y - mFaceInfo.bound_right_y;
        // Face width is the distance between the left and right bound points. For left (100,200)
        // and right (220,290) it is sqrt(120²+90²)=150, so a reference width of 300 gives scale
        // 0.5 and a sticker offset of (40,-20) becomes (20,-10).
        int faceWidth = (int) Math.sqrt(xDistance * xDistance + yDistance * yDistance);
        float stickerScale = (float) faceWidth / mRefFaceWidth;

        transformFacePoint();

        // Each call below post-multiplies, so vertices go through them in reverse: flip y, scale
        // to half the image size, apply the face scale, add the sticker offset, rotate, move to
        // the face point, then project.
        Matrix.orthoM(mMatrix, 0, -canvasX, canvasX, -canvasY, canvasY, -10000, 10000);

        Matrix.translateM(mMatrix, 0, mFacePt[0], mFacePt[1], 0);

        // FaceInfo roll is in radians and is converted to degrees for rotateM before the face
        // orientation is added.
        Matrix.rotateM(mMatrix, 0, (float) ((mFaceInfo.roll * 180f / Math.PI)) + getFaceOrientation(), 0, 0, 1);
        Matrix.translateM(mMatrix, 0, mStickerItem.getX() * stickerScale, mStickerItem.getY() * stickerScale, 0);
        Matrix.scaleM(mMatrix, 0, stickerScale, stickerScale, 1);

        // A coordinate of 1 becomes half the image width or height, so a shape spanning -1..1
        // covers the image's full pixel size before face scaling.
        Matrix.scaleM(mMatrix, 0, imageX, imageY, 1);
        // For y inverse
        Matrix.rotateM(mMatrix, 0, 180, 1, 0, 0);
    }

    private void transformFacePoint() {
        StickerBasePoint basePoint = mStickerItem.getBasePoint();

        // Without a base point the previous face point is reused unchanged.
        if (basePoint != null) {
            switch (basePoint) {
                case F_EYE:
                    mFacePt[4] = (mFaceInfo.ptLEye_x + mFaceInfo.ptREye_x) / 2f;
                    mFacePt[5] = (mFaceInfo.ptLEye_y + mFaceInfo.ptREye_y) / 2f;
                    break;
                case F_EYE_L:
                    mFacePt[4] = mFaceInfo.ptLEye_x;
                    mFacePt[5] = mFaceInfo.ptLEye_y;
                    break;
                case F_EYE_R:
                    mFacePt[4] = mFaceInfo.ptREye_x;
                    mFacePt[5] = mFaceInfo.ptREye_y;
                    break;
                case F_NOSE:
                    mFacePt[4] = mFaceInfo.ptNose_x;
                    mFacePt[5] = mFaceInfo.ptNose_y;
                    break;
                case F_MOUTH:
                    mFacePt[4] = mFaceInfo.ptMouth_x;
                    mFacePt[5] = mFaceInfo.ptMouth_y;
                    break;
                case F_CENTER:
                    mFacePt[4] = (mFaceInfo.bound_left_x + mFaceInfo.bound_right_x) / 2f;
                    mFacePt[5] = (mFaceInfo.bound_top_y + mFaceInfo.bound_bottom_y) / 2f;
                    break;
                case F_LEFT:
                    mFacePt[4] = mFaceInfo.bound_left_x;
                    mFacePt[5] = mFaceInfo.bound_left_y;
                    break;
                case F_RIGHT:
                    mFacePt[4] = mFaceInfo.bound_right_x;
                    mFacePt[5] = mFaceInfo.bound_right_y;
                    break;
                case F_TOP:
                    mFacePt[4] = mFaceInfo.bound_top_x;
                    mFacePt[5] = mFaceInfo.bound_top_y;
                    break;
                case F_BOTTOM:
                    mFacePt[4] = mFaceInfo.bound_bottom_x;
                    mFacePt[5] = mFaceInfo.bound_bottom_y;
                    break;
                default:
                    // Other base points read from the flat points array, which holds x then y for
                    // each landmark index.
                    mFacePt[4] = mFaceInfo.points[basePoint.value() * 2];
                    mFacePt[5] = mFaceInfo.points[basePoint.value() * 2 + 1];
                    break;
            }
            mFacePt[6] = 0;
            mFacePt[7] = 1;

            // Input and output use separate halves of the same array, so the source point is not
            // overwritten while it is being read.
            Matrix.multiplyMV(mFacePt, 0, mFaceMatrix, 0, mFacePt, 4);
        }
    }
}
