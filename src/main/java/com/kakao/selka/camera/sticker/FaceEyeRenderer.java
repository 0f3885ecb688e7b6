/*
 * Draws the origin texture through a full-screen quad whose fragment shader pulls sampling
 * coordinates toward each eye, so both eyes appear magnified. initialize compiles the shader pair
 * and caches attribute and uniform locations, and render relies on them, so it must run first.
 * prepare and reset choose which EyeWarpingData drives the lens, falling back to the EYE_DEFAULT
 * entry. render sets the quad and image uniforms, then bindEyeReshape maps the eye landmarks and
 * face bounds through faceMatrix into the origin's pixel space before the draw. All pixel-space
 * values are divided by PRECISION_SCALE so the shader compares them on one scale.
 */
package com.kakao.selka.camera.sticker;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.kakao.facialfeaturedetection.FaceInfo;
import com.kakao.fotolab.corinne.annotation.GLRenderThread;
import com.kakao.fotolab.corinne.gl.GLContext;
import com.kakao.fotolab.corinne.gl.GLProgram;
import com.kakao.fotolab.corinne.gl.GLRenderer;
import com.kakao.fotolab.corinne.gl.GLTexture;
import com.kakao.selka.camera.sticker.model.ReshapeType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class FaceEyeRenderer {
    /**
     * Scales the 0..1 texture coordinate by u_ImageSize, so the fragment shader works in image
     * pixels divided by PRECISION_SCALE.
     */
    private static final String EYE_VSH = "" +
           "attribute vec4 a_position;\n" +
           "attribute vec2 a_texCoord;\n" +
           "varying vec2 v_texCoord;\n" +
           "uniform mat4 u_mvpMatrix;\n" +
           "uniform mediump vec2 u_ImageSize;\n" +
           "void main() {\n" +
           "    gl_Position = u_mvpMatrix * a_position;\n" +
           "    v_texCoord = a_texCoord * u_ImageSize;\n" +
           "}\n";

    /**
     * reshapeEye gives factor 1 at the eye center, easing to 0 at lensSize distance. It samples
     * from the offset divided by lensScale, so lensScale 2 at the center reads half the distance
     * out and shows a 2x view. The point is rotated by -faceRoll before eyeRatio is applied, so
     * the squeezed lens follows the face axis. The right eye is applied to the already-moved
     * coordinate.
     */
    private static final String EYE_FSH = "" +
           "precision mediump float;\n" +
           "uniform sampler2D texOrigin;\n" +
           "uniform vec2 u_ImageSize;\n" +
           "uniform vec2 u_eyeL;\n" +
           "uniform vec2 u_eyeR;\n" +
           "uniform float u_lensSize;\n" +
           "uniform float u_lensScale;\n" +
           "uniform vec2 u_eyeRatio;\n" +
           "uniform float u_faceRoll;\n" +
           "varying vec2 v_texCoord;\n" +
           "vec2 rotateZ(vec2 src, vec2 anchor, float angle) {\n" +
           "    float c = cos(angle);\n" +
           "    float s = sin(angle);\n" +
           "    vec2  p = src - anchor;\n" +
           "    float x = p.x * c - p.y * s;\n" +
           "    float y = p.x * s + p.y * c;\n" +
           "    vec2 result = vec2(x,y) + anchor;\n" +
           "    return result;\n" +
           "}\n" +
           "vec2 reshapeEye(vec2 texCoord, vec2 eyeCenter, float lensSize, float lensScale, vec2 eyeRatio, float faceRoll) {\n" +
           "    vec2 eyePoint = eyeCenter * eyeRatio;\n" +
           "    vec2 currentPoint = rotateZ(texCoord, eyeCenter, -faceRoll) * eyeRatio;\n" +
           "    float factor = 1.0 - smoothstep(0.0, lensSize, distance(eyePoint, currentPoint));\n" +
           "    vec2 toEyePoint = (texCoord - eyeCenter) / lensScale + eyeCenter;\n" +
           "    return texCoord + (toEyePoint - texCoord) * factor;\n" +
           "}\n" +
           "void main() {\n" +
           "    vec2 reshapeCoord = reshapeEye(v_texCoord, u_eyeL, u_lensSize, u_lensScale, u_eyeRatio, u_faceRoll);\n" +
           "    reshapeCoord = reshapeEye(reshapeCoord, u_eyeR, u_lensSize, u_lensScale, u_eyeRatio, u_faceRoll);\n" +
           "    vec2 texCoord = reshapeCoord / u_ImageSize;\n" +
           "    vec4 color = texture2D(texOrigin, texCoord);\n" +
           "    gl_FragColor = color;\n" +
           "}\n";


    /**
     * Image size, eye points and lens size must all be divided by this same value, because the
     * shader compares them directly.
     */
    private static final float PRECISION_SCALE = 1000f;

    private GLContext mContext;

    private GLProgram mProgram;
    private int mPositionLocation;
    private int mTexCoordLocation;
    private int mMvpMatrixLocation;
    private int mTexOriginLocation;
    private int mImageSizeLocation;
    private int mEyeLLocation;
    private int mEyeRLocation;
    private int mLensSizeLocation;
    private int mLensScaleLocation;
    private int mEyeRatioLocation;
    private int mFaceRollLocation;

    /**
     * Interleaved x, y, s, t floats per vertex, read with a 16-byte stride.
     */
    private final FloatBuffer mVertexBuffer;
    private EyeWarpingData mEyeWarpingData = EyeWarpingData.DATA_MAP.get(ReshapeType.EYE_DEFAULT);
    /**
     * Indices 4..7 hold the input vec4 and 0..3 receive the product from Matrix.multiplyMV.
     */
    private final float[] mTmpPoints = new float[8];

    public FaceEyeRenderer() {
        // Size is float count * 4 bytes, and native byte order is needed because GL reads this
        // direct memory as raw floats.
        mVertexBuffer = ByteBuffer
                .allocateDirect(GLRenderer.VERTICES.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(GLRenderer.VERTICES);
    }

    @GLRenderThread
    public void initialize(GLContext context) {
        mContext = context;

        mProgram = context.getGLProgramManager().getProgram(EYE_VSH, EYE_FSH);

        mPositionLocation = mProgram.attribLocation("a_position");
        mTexCoordLocation = mProgram.attribLocation("a_texCoord");
        mMvpMatrixLocation = mProgram.uniformLocation("u_mvpMatrix");
        mTexOriginLocation = mProgram.uniformLocation("texOrigin");
        mImageSizeLocation = mProgram.uniformLocation("u_ImageSize");
        mEyeLLocation = mProgram.uniformLocation("u_eyeL");
        mEyeRLocation = mProgram.uniformLocation("u_eyeR");
        mLensSizeLocation = mProgram.uniformLocation("u_lensSize");
        mLensScaleLocation = mProgram.uniformLocation("u_lensScale");
        mEyeRatioLocation = mProgram.uniformLocation("u_eyeRatio");
        mFaceRollLocation = mProgram.uniformLocation("u_faceRoll");
    }

    @GLRenderThread
    public void prepare(ReshapeType reshapeType) {
        if (reshapeType == null) {
            mEyeWarpingData = EyeWarpingData.DATA_MAP.get(ReshapeType.EYE_DEFAULT);
            return;
        }
        mEyeWarpingData = EyeWarpingData.DATA_MAP.get(reshapeType);
        if (mEyeWarpingData == null) {
            mEyeWarpingData = EyeWarpingData.DATA_MAP.get(ReshapeType.EYE_DEFAULT);
        }
    }

    @GLRenderThread
    public void render(GLTexture origin, FaceInfo faceInfo, int faceCanvasOrientation, float[] faceMatrix) {
        final int imageWidth = origin.getWidth();
        final int imageHeight = origin.getHeight();

        GLES20.glUseProgram(mProgram.getProgram());

        // Interleaved vertices: 2 position floats followed by 2 texture coordinate floats
        mVertexBuffer.position(0);
        GLES20.glVertexAttribPointer(mPositionLocation, 2, GLES20.GL_FLOAT, false,
                16, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(mPositionLocation);

        // Starting at float 2 makes the same stride read the texture coordinates that follow each
        // position.
        mVertexBuffer.position(2);
        GLES20.glVertexAttribPointer(mTexCoordLocation, 2, GLES20.GL_FLOAT, false,
                16, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(mTexCoordLocation);

        GLES20.glUniformMatrix4fv(mMvpMatrixLocation, 1, false, GLRenderer.IDENTITY_MATRIX, 0);

        // Texture
        GLES20.glActiveTexture(GLRenderer.TEXTURE_IDS[0]);
        GLES20.glBindTexture(origin.getTarget(), origin.getName());
        GLES20.glUniform1i(mTexOriginLocation, 0);

        // Sent in the same divided units as the eye points. For example, 1280x720 is sent as
        // 1.28x0.72.
        GLES20.glUniform2f(mImageSizeLocation, imageWidth / PRECISION_SCALE, imageHeight / PRECISION_SCALE);
        // The shader passes this to cos and sin, so it is taken as radians.
        GLES20.glUniform1f(mFaceRollLocation, faceInfo.roll);

        bindEyeReshape(mEyeWarpingData, faceInfo, faceCanvasOrientation, faceMatrix);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private void bindEyeReshape(EyeWarpingData warpingData, FaceInfo faceInfo, int faceCanvasOrientation, float[] faceMatrix) {
        // Face width in origin pixels, taken from the two bound points mapped through faceMatrix.
        // lensSize is a fraction of it, so the lens follows face size: lensSize 0.3 on a width of
        // 400 is sent as 0.12.
        mTmpPoints[4] = faceInfo.bound_left_x;
        mTmpPoints[5] = faceInfo.bound_left_y;
        // w = 1 lets the translation part of faceMatrix apply to the point.
        mTmpPoints[6] = 0;
        mTmpPoints[7] = 1;
        Matrix.multiplyMV(mTmpPoints, 0, faceMatrix, 0, mTmpPoints, 4);
        final float boundLeftX = mTmpPoints[0];
        final float boundLeftY = mTmpPoints[1];
        mTmpPoints[4] = faceInfo.bound_right_x;
        mTmpPoints[5] = faceInfo.bound_right_y;
        // This overwrites indices 0..3, so the left bound was copied out first. scale is the
        // Euclidean distance between the two mapped bounds.
        Matrix.multiplyMV(mTmpPoints, 0, faceMatrix, 0, mTmpPoints, 4);
        final float scale = (float) Math.hypot(boundLeftX - mTmpPoints[0], boundLeftY - mTmpPoints[1]);
        // Eye L
        mTmpPoints[4] = faceInfo.ptLEye_x;
        mTmpPoints[5] = faceInfo.ptLEye_y;
        mTmpPoints[6] = 0;
        mTmpPoints[7] = 1;
        Matrix.multiplyMV(mTmpPoints, 0, faceMatrix, 0, mTmpPoints, 4);
        GLES20.glUniform2f(mEyeLLocation, mTmpPoints[0] / PRECISION_SCALE, mTmpPoints[1] / PRECISION_SCALE);

        // Eye R
        mTmpPoints[4] = faceInfo.ptREye_x;
        mTmpPoints[5] = faceInfo.ptREye_y;
        mTmpPoints[6] = 0;
        mTmpPoints[7] = 1;
        Matrix.multiplyMV(mTmpPoints, 0, faceMatrix, 0, mTmpPoints, 4);
        GLES20.glUniform2f(mEyeRLocation, mTmpPoints[0] / PRECISION_SCALE, mTmpPoints[1] / PRECISION_SCALE);

        GLES20.glUniform1f(mLensSizeLocation, warpingData.lensSize * scale / PRECISION_SCALE);
        GLES20.glUniform1f(mLensScaleLocation, warpingData.lensScale);

        // For 0 or 180 the squeeze goes on x, otherwise on y. For example, eyeRatio 0.8 at
        // orientation 90 sends (1, 0.8).
        if (faceCanvasOrientation % 180 == 0) {
            GLES20.glUniform2f(mEyeRatioLocation, warpingData.eyeRatio, 1);
        } else {
            GLES20.glUniform2f(mEyeRatioLocation, 1, warpingData.eyeRatio);
        }
    }

    @GLRenderThread
    public void reset() {
        mEyeWarpingData = EyeWarpingData.DATA_MAP.get(ReshapeType.EYE_DEFAULT);
    }

    @GLRenderThread
    public void release() {
        reset();
        mContext.getGLProgramManager().evict(mProgram);
    }
}
