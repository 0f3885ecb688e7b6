/*
 * Draws the input texture to the window surface, fitting it into an output size with a rotation
 * and a scale type, and can read the result back as a Bitmap. The setters only record a changed
 * output size, scale type or rotation and mark the transform stale. onBeforeDraw rebuilds the MVP
 * matrix from those settings and the texture size when needed, then uploads it over draw's
 * identity matrix. readPixels reuses the same matrix to find where the image landed, and
 * setOutSize must come before rendering because the output size starts at 0.
 */
package com.kakao.fotolab.corinne.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.kakao.fotolab.corinne.io.ScaleType;
import com.kakao.fotolab.corinne.utils.L;

import java.nio.IntBuffer;
import java.util.Map;

public class GLSurfaceRenderer extends GLRenderer {

    /**
     * Current MVP matrix; it stays the identity until the first draw rebuilds it.
     */
    private float[] mMatrix = new float[16];

    private int mInWidth;
    private int mInHeight;
    private int mOutWidth;
    private int mOutHeight;
    private ScaleType mScaleType = ScaleType.FIT;
    private int mRotation = 0;
    /**
     * Set by any setter whose value actually changed and cleared once the matrix is rebuilt.
     */
    private boolean mNeedMatrixUpdate;

    public GLSurfaceRenderer(GLProgram program) {
        super(program);
        Matrix.setIdentityM(mMatrix, 0);
    }

    @Override
    protected void activateRenderBuffer() {
        // Framebuffer 0 is the window surface, so output goes to the screen rather than to an
        // offscreen texture.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    @Override
    protected void onBeforeDraw(Map<String, GLTexture> textures) {
        // Expects a texture under texOrigin; only its size drives the fit, and any other inputs do
        // not.
        GLTexture origin = textures.get(TEXTURE_ORIGIN);
        int inWidth = origin.getWidth();
        int inHeight = origin.getHeight();

        // Rebuilds only when the input size changed or a setter flagged a change, so a stream of
        // same-size frames reuses the matrix.
        if (mInWidth != inWidth || mInHeight != inHeight || mNeedMatrixUpdate) {
            L.d("SurfaceRenderer - input : %dx%d, output : %dx%d", inWidth, inHeight, mOutWidth, mOutHeight);

            updateMatrix(inWidth, inHeight, mRotation, mScaleType, mOutWidth, mOutHeight, mMatrix);

            mInWidth = inWidth;
            mInHeight = inHeight;
            mNeedMatrixUpdate = false;
        }

        // Overwrites the identity MVP that draw uploaded just before calling this hook.
        GLES20.glUniformMatrix4fv(mProgram.uniformLocation(GLRenderer.UNIFORM_MVPMATRIX), 1, false, mMatrix, 0);
    }

    @Override
    protected void updateViewport() {
        GLES20.glViewport(0, 0, mOutWidth, mOutHeight);
    }

    /**
     * Owns no GL objects of its own; the GLProgram was passed in and is not deleted here.
     */
    @Override
    public void release() {
    }

    public void setOutSize(int width, int height) {
        if (width != mOutWidth || height != mOutHeight) {
            mOutWidth = width;
            mOutHeight = height;
            mNeedMatrixUpdate = true;
        }
    }

    public void setScaleType(ScaleType scaleType) {
        if (mScaleType != scaleType) {
            mScaleType = scaleType;
            mNeedMatrixUpdate = true;
        }
    }

    public void setRotation(int rotation) {
        if (mRotation != rotation) {
            mRotation = rotation;
            mNeedMatrixUpdate = true;
        }
    }

    /**
     * Copies the RGBA bytes from readPixels into an ARGB_8888 bitmap of the reported size. Call it
     * right after render, while framebuffer 0 still holds the frame.
     */
    public Bitmap getBitmap() {
        int[] size = new int[2];
        IntBuffer ib = readPixels(size);
        Bitmap result = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
        result.copyPixelsFromBuffer(ib);
        return result;
    }

    /**
     * Maps the quad corner (1, 1) through mMatrix into clip space. Its absolute x and y are the
     * image's width and height as fractions of the output, since clip space spans 2 units per
     * output size. Example: a 100x50 input into 200x200 with FIT gives corner (1, 0.5), so w =
     * 200, h = 100, and the centered read starts at (0, 50). Abs keeps the sizes positive when
     * rotation flips the corner's signs.
     */
    public IntBuffer readPixels(int[] out_size) {
        float[] vector = new float[]{
                0.0f, 0.0f, 0.0f, 0.0f,
                1.0f, 1.0f, 0.0f, 1.0f
        };
        // multiplyMV reads the input from floats 4 to 7 and writes the product into floats 0 to 3,
        // so one array holds both.
        Matrix.multiplyMV(vector, 0, mMatrix, 0, vector, 4);

        final int w = Math.round(Math.abs(vector[0]) * mOutWidth);
        final int h = Math.round(Math.abs(vector[1]) * mOutHeight);
        final int ox = (mOutWidth - w) / 2;
        final int oy = (mOutHeight - h) / 2;

        IntBuffer ib = IntBuffer.allocate(w * h);
        GLES20.glReadPixels(ox, oy, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);

        out_size[0] = w;
        out_size[1] = h;

        return ib;
    }

    /**
     * Picks one uniform scale factor, then builds ortho * rotate * scale. The quad, spanning -1 to
     * 1, is scaled to half the input size times scale in pixels and rotated by rotation degrees
     * about z. The ortho projection then maps pixels centered on the output into clip space.
     */
    private void updateMatrix(int inWidth, int inHeight, int rotation, ScaleType scaleType, int outWidth, int outHeight, float[] matrix) {
        int rw = inWidth;
        int rh = inHeight;
        // At 90 or 270 degrees the image appears transposed on screen, so width and height swap
        // for the ratio comparison.
        if (rotation % 180 != 0) {
            rw = inHeight;
            rh = inWidth;
        }

        // FIT scales by the limiting side so the whole image shows, and CROP by the other side so
        // the output is filled. FIT_X always matches the output width and FIT_Y the output height;
        // any other type keeps scale 1. Example: 100x50 into 200x200 is not landscape and 0.5 is
        // not above 1, so FIT gives 200 / 100 = 2 and CROP gives 200 / 50 = 4.
        float scale = 1.0f;
        if (outWidth > outHeight) {
            final float outputRatio = ((float) outWidth) / outHeight;
            final float inputRatio = ((float) rw) / rh;
            if (inputRatio > outputRatio) {
                if (scaleType == ScaleType.FIT || scaleType == ScaleType.FIT_X) {
                    scale = ((float) outWidth) / rw;
                } else if (scaleType == ScaleType.CROP || scaleType == ScaleType.FIT_Y) {
                    scale = ((float) outHeight) / rh;
                }
            } else {
                if (scaleType == ScaleType.FIT || scaleType == ScaleType.FIT_Y) {
                    scale = ((float) outHeight) / rh;
                } else if (scaleType == ScaleType.CROP || scaleType == ScaleType.FIT_X) {
                    scale = ((float) outWidth) / rw;
                }
            }
        } else {
            final float outputRatio = ((float) outHeight) / outWidth;
            final float inputRatio = ((float) rh) / rw;
            if (inputRatio > outputRatio) {
                if (scaleType == ScaleType.FIT || scaleType == ScaleType.FIT_Y) {
                    scale = ((float) outHeight) / rh;
                } else if (scaleType == ScaleType.CROP || scaleType == ScaleType.FIT_X) {
                    scale = ((float) outWidth) / rw;
                }
            } else {
                if (scaleType == ScaleType.FIT || scaleType == ScaleType.FIT_X) {
                    scale = ((float) outWidth) / rw;
                } else if (scaleType == ScaleType.CROP || scaleType == ScaleType.FIT_Y) {
                    scale = ((float) outHeight) / rh;
                }
            }
        }

        // Half sizes are used because the quad spans 2 units and the ortho volume is centered on
        // the origin.
        final float hiw = inWidth / 2.0f;
        final float hih = inHeight / 2.0f;
        final float how = outWidth / 2.0f;
        final float hoh = outHeight / 2.0f;

        Matrix.orthoM(matrix, 0, -how, how, -hoh, hoh, -1, 1);
        Matrix.rotateM(matrix, 0, rotation, 0, 0, 1);
        // rotateM and scaleM right-multiply the matrix, so each vertex is scaled first, then
        // rotated, then projected.
        Matrix.scaleM(matrix, 0, hiw * scale, hih * scale, 1.0f);
    }
}
