/*
 * Builds 4x4 matrices that map face-detection canvas coordinates, which have y pointing down, onto
 * an image of another size and rotation. Both methods swap the canvas sides when the orientation
 * is not a multiple of 180. They then pick one uniform scale so that the rotated canvas covers the
 * whole image, and rotate, center and flip the y axis. faceToImageMatrix ends in image pixels with
 * y up, while updateFaceMatrix ends in orthographic clip space or, without the projection, in
 * pixels around the image center.
 */
package com.kakao.selka.camera.sticker;

import android.opengl.Matrix;

public class StickerUtils {

    public static void faceToImageMatrix(int faceCanvasWidth, int faceCanvasHeight, int faceCanvasOrientation,
                                         int imageWidth, int imageHeight,
                                         float[] faceMatrix) {
        // Zero sizes leave faceMatrix untouched instead of dividing by zero.
        if (faceCanvasWidth == 0 || faceCanvasHeight == 0 || imageWidth == 0 || imageHeight == 0) return;

        int faceCanvasWid = faceCanvasWidth;
        int faceCanvasHei = faceCanvasHeight;
        if (faceCanvasOrientation % 180 != 0) {
            faceCanvasWid = faceCanvasHeight;
            faceCanvasHei = faceCanvasWidth;
        }

        final float scale;
        // Scales by the side that needs the larger factor, so the canvas covers the image and
        // overflows on the other axis: a 1080x1920 image with a 640x480 canvas at 90 degrees
        // (treated as 480x640) gives 0.5625 not above 0.75, so scale is 1920/640 = 3 and the width
        // spans 1440.
        if ((float) imageWidth / imageHeight > (float) faceCanvasWid / faceCanvasHei) {
            scale = (float) imageWidth / faceCanvasWid;
        } else {
            scale = (float) imageHeight / faceCanvasHei;
        }

        // android.opengl.Matrix post-multiplies, so a point is transformed in reverse order:
        // flipped about x, shifted so the canvas center is the origin, rotated, scaled, then moved
        // to the image center. With orientation 0, a 640x480 canvas and a 1280x960 image (scale
        // 2), canvas point (0,0) ends at (0,960).
        Matrix.setIdentityM(faceMatrix, 0);
        Matrix.translateM(faceMatrix, 0, imageWidth / 2.f, imageHeight / 2.f, 0.f);
        Matrix.scaleM(faceMatrix, 0, scale, scale, 1.f);
        Matrix.rotateM(faceMatrix, 0, faceCanvasOrientation, 0.f, 0.f, 1.f);
        // Uses the unswapped sizes because this shift is applied before the rotation.
        Matrix.translateM(faceMatrix, 0, -faceCanvasWidth / 2.f, faceCanvasHeight / 2.f, 0.f);
        Matrix.rotateM(faceMatrix, 0, 180f, 1.f, 0.f, 0.f);
    }

    public static void updateFaceMatrix(int faceCanvasWidth, int faceCanvasHeight, int faceCanvasOrientation,
                                        int imageWidth, int imageHeight, boolean orthoProjection,
                                        float[] faceMatrix) {
        if (faceCanvasWidth == 0 || faceCanvasHeight == 0 || imageWidth == 0 || imageHeight == 0) return;

        int faceCanvasWid = faceCanvasWidth;
        int faceCanvasHei = faceCanvasHeight;
        if (faceCanvasOrientation % 180 != 0) {
            faceCanvasWid = faceCanvasHeight;
            faceCanvasHei = faceCanvasWidth;
        }

        final float scale;
        if ((float) imageWidth / imageHeight > (float) faceCanvasWid / faceCanvasHei) {
            scale = (float) imageWidth / faceCanvasWid;
        } else {
            scale = (float) imageHeight / faceCanvasHei;
        }

        if (orthoProjection) {
            // Left, Right, Bottom, Top, Near, Far
            float occlusionDepth = 1f;
            float hbw = imageWidth / 2f;
            float hbh = imageHeight / 2f;
            // Half-size bounds put the image center at the clip-space origin, so no translation to
            // the image center is needed here.
            Matrix.orthoM(faceMatrix, 0, -hbw, hbw, -hbh, hbh, -occlusionDepth, occlusionDepth);
        } else {
            // Without the projection, the result stays in pixels around the image center.
            Matrix.setIdentityM(faceMatrix, 0);
        }

        Matrix.scaleM(faceMatrix, 0, scale, scale, 1.f);
        Matrix.rotateM(faceMatrix, 0, faceCanvasOrientation, 0.f, 0.f, 1.f);
        Matrix.translateM(faceMatrix, 0, -faceCanvasWidth / 2.f, faceCanvasHeight / 2.f, 0.f);
        // Orientation and y sign flip
        Matrix.rotateM(faceMatrix, 0, 180, 1f, 0, 0);
    }

    public static void updateFaceMatrix(int faceCanvasWidth, int faceCanvasHeight, int faceCanvasOrientation,
                                        int imageWidth, int imageHeight,
                                        float[] faceMatrix) {
        // Convenience form that always uses the orthographic projection.
        updateFaceMatrix(faceCanvasWidth, faceCanvasHeight, faceCanvasOrientation, imageWidth, imageHeight, true, faceMatrix);
    }

}
