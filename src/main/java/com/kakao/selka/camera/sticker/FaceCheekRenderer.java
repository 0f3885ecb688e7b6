/*
 * Warps a texture so chosen face landmarks appear moved toward target points, drawing a
 * full-screen quad whose fragment shader samples the source at displaced coordinates. prepare
 * picks a CheekWarpingData list by reshape type. Each render call then converts that list, using
 * the frame's FaceInfo and faceMatrix, into up to nine source points, target points and radii,
 * uploads them as uniform arrays, and draws. initialize must run on the GL thread before render or
 * release, because it resolves the program and every location those methods use.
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
import java.util.List;

public class FaceCheekRenderer {

    /**
     * Multiplies the 0..1 texture coordinates by u_ImageSize so the fragment shader measures
     * distances in image pixels divided by PRECISION_SCALE, the same units as the warp points.
     */
    private static final String CHEEK_VSH =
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
     * For each slot, factor is 1 at toPoint and falls smoothly to 0 at distance range. The sample
     * point moves back by delta times factor, so a fragment exactly at toPoint samples srcPoint
     * and shows what was there. Slots run in order, each acting on the previous result, and a slot
     * with range 0 leaves the coordinate unchanged. Results are clamped to the image.
     */
    private static final String CHEEK_FSH =
                    "precision mediump float;\n" +
                    "uniform sampler2D texOrigin;\n" +
                    "uniform vec2 u_ImageSize;\n" +
                    "uniform vec2 u_srcPoint[9];\n" +
                    "uniform vec2 u_toPoint[9];\n" +
                    "uniform float u_applyRange[9];\n" +
                    "varying vec2 v_texCoord;\n" +
                    "vec2 reshapePoint(vec2 currentPoint, vec2 srcPoint, vec2 toPoint, float range) {\n" +
                    "    if (range == 0.0) {" +
                    "        return currentPoint;\n" +
                    "    }\n" +
                    "    float factor = 1.0 - smoothstep(0.0, range, distance(toPoint, currentPoint));\n" +
                    "    vec2 delta = toPoint - srcPoint;\n" +
                    "    vec2 newPoint = currentPoint - (delta * factor);\n" +
                    "    return clamp(newPoint, vec2(0.0), u_ImageSize);\n" +
                    "}\n" +
                    "void main() {\n" +
                    "    vec2 reshapeCoord = reshapePoint(v_texCoord, u_srcPoint[0], u_toPoint[0], u_applyRange[0]);;\n" +
                    "    reshapeCoord = reshapePoint(reshapeCoord, u_srcPoint[1], u_toPoint[1], u_applyRange[1]);\n" +
                    "    reshapeCoord = reshapePoint(reshapeCoord, u_srcPoint[2], u_toPoint[2], u_applyRange[2]);\n" +
                    "    reshapeCoord = reshapePoint(reshapeCoord, u_srcPoint[3], u_toPoint[3], u_applyRange[3]);\n" +
                    "    reshapeCoord = reshapePoint(reshapeCoord, u_srcPoint[4], u_toPoint[4], u_applyRange[4]);\n" +
                    "    reshapeCoord = reshapePoint(reshapeCoord, u_srcPoint[5], u_toPoint[5], u_applyRange[5]);\n" +
                    "    reshapeCoord = reshapePoint(reshapeCoord, u_srcPoint[6], u_toPoint[6], u_applyRange[6]);\n" +
                    "    reshapeCoord = reshapePoint(reshapeCoord, u_srcPoint[7], u_toPoint[7], u_applyRange[7]);\n" +
                    "    reshapeCoord = reshapePoint(reshapeCoord, u_srcPoint[8], u_toPoint[8], u_applyRange[8]);\n" +
                    "    vec2 texCoord = reshapeCoord / u_ImageSize;\n" +
                    "    vec4 color = texture2D(texOrigin, texCoord);\n" +
                    "    gl_FragColor = color;\n" +
                    "}";

    /**
     * Must equal the array length 9 declared in the fragment shader; every uniform upload sends
     * exactly this many entries.
     */
    private static final int MAX_WARP_DATA_COUNT = 9;
    /**
     * Pixel quantities are divided by this before being sent to the mediump shader uniforms, so a
     * 1920-pixel width is sent as 1.92.
     */
    private static final float PRECISION_SCALE = 1000.0f;

    private GLContext mContext;
    private GLProgram mProgram;
    private int mPositionLocation;
    private int mTexCoordLocation;
    private int mMvpMatrixLocation;
    private int mTexOriginLocation;
    private int mImageSizeLocation;
    private int mSrcPointLocation;
    private int mToPointLocation;
    private int mApplyRangeLocation;

    /**
     * Scratch space for Matrix.multiplyMV: indices 4-7 hold the input vector and 0-3 receive the
     * result, so input and output never overlap.
     */
    private final float[] mTmpPoints = new float[8];
    private final float[] mSrcPoints = new float[MAX_WARP_DATA_COUNT * 2];
    private final float[] mToPoints = new float[MAX_WARP_DATA_COUNT * 2];
    /**
     * Slots beyond the current list are zeroed each frame; their stale points stay but are
     * ignored, because the shader skips range 0.
     */
    private final float[] mApplyRanges = new float[MAX_WARP_DATA_COUNT];
    /**
     * Starts on FACE_DEFAULT so render works even if prepare is never called.
     */
    private List<CheekWarpingData> mCheekWarpingData = CheekWarpingData.DATA_MAP.get(ReshapeType.FACE_DEFAULT);

    /**
     * Interleaved vertices, four floats (16 bytes) each: position x,y then texture u,v. After put
     * the buffer position sits at the end, so render must reset it.
     */
    private final FloatBuffer mVertexBuffer = ByteBuffer
            .allocateDirect(GLRenderer.VERTICES.length * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(GLRenderer.VERTICES);

    @GLRenderThread
    public void initialize(GLContext ctx) {
        mContext = ctx;
        mProgram = ctx.getGLProgramManager().getProgram(CHEEK_VSH, CHEEK_FSH);
        mPositionLocation = mProgram.attribLocation("a_position");
        mTexCoordLocation = mProgram.attribLocation("a_texCoord");
        mMvpMatrixLocation = mProgram.uniformLocation("u_mvpMatrix");
        mTexOriginLocation = mProgram.uniformLocation("texOrigin");
        mImageSizeLocation = mProgram.uniformLocation("u_ImageSize");
        mSrcPointLocation = mProgram.uniformLocation("u_srcPoint");
        mToPointLocation = mProgram.uniformLocation("u_toPoint");
        mApplyRangeLocation = mProgram.uniformLocation("u_applyRange");
    }

    /**
     * Chooses the warp list for later frames; a null or unmapped type, such as an eye type, falls
     * back to FACE_DEFAULT.
     */
    @GLRenderThread
    public void prepare(ReshapeType reshapeType) {
        if (reshapeType == null) {
            mCheekWarpingData = CheekWarpingData.DATA_MAP.get(ReshapeType.FACE_DEFAULT);
        } else {
            mCheekWarpingData = CheekWarpingData.DATA_MAP.get(reshapeType);
            if (mCheekWarpingData == null) {
                mCheekWarpingData = CheekWarpingData.DATA_MAP.get(ReshapeType.FACE_DEFAULT);
            }
        }
    }

    /**
     * Warps origin into the currently bound framebuffer. faceInfo and faceMatrix must describe the
     * same frame, since faceMatrix maps face coordinates to origin pixels.
     */
    @GLRenderThread
    public void render(final GLTexture origin, final FaceInfo faceInfo, final float[] faceMatrix) {
        final int imageWidth = origin.getWidth();
        final int imageHeight = origin.getHeight();

        GLES20.glUseProgram(mProgram.getProgram());

        // glVertexAttribPointer reads from the buffer's current position, so position 0 selects
        // x,y and position 2 selects u,v within each 16-byte vertex.
        mVertexBuffer.position(0);
        GLES20.glVertexAttribPointer(mPositionLocation, 2, GLES20.GL_FLOAT, false, 16, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(mPositionLocation);

        mVertexBuffer.position(2);
        GLES20.glVertexAttribPointer(mTexCoordLocation, 2, GLES20.GL_FLOAT, false, 16, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(mTexCoordLocation);

        GLES20.glUniformMatrix4fv(mMvpMatrixLocation, 1, false, GLRenderer.IDENTITY_MATRIX, 0);

        GLES20.glActiveTexture(GLRenderer.TEXTURE_IDS[0]);
        GLES20.glBindTexture(origin.getTarget(), origin.getName());
        GLES20.glUniform1i(mTexOriginLocation, 0);
        // The image size goes through the same PRECISION_SCALE as the points so that the shader's
        // clamp and its division back to 0..1 agree.
        GLES20.glUniform2f(mImageSizeLocation, imageWidth / PRECISION_SCALE, imageHeight / PRECISION_SCALE);

        // Uniform uploads apply to the program in use, so this must follow glUseProgram.
        bindFaceReshape(mCheekWarpingData, faceInfo, faceMatrix);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Set the values to shader program
     * @param warpingList
     * @param faceInfo
     * @param faceMatrix
     */
    private void bindFaceReshape(List<CheekWarpingData> warpingList, final FaceInfo faceInfo, final float[] faceMatrix) {
        int count = 0;
        // Face width in faceInfo coordinates: the distance between the left and right bound
        // points, e.g. points 400 apart give scale 400.
        float scale = (float) Math.hypot(faceInfo.bound_left_x - faceInfo.bound_right_x, faceInfo.bound_left_y - faceInfo.bound_right_y);
        // Ranges are compared with points in origin pixels, so they take faceMatrix's scale too.
        final float imageScale = scale * (float) Math.hypot(faceMatrix[0], faceMatrix[1]);
        // Offsets are rotated by the negated roll, so a target follows the tilted face rather than
        // the image axes.
        double rot = faceInfo.roll;
        for (CheekWarpingData data : warpingList) {
            final int is = count * 2;
            // Points are stored as consecutive x,y pairs and the index is 1-based, so landmark 8
            // reads points[14] and points[15].
            float srcX = faceInfo.points[(data.index - 1) * 2 + 0];
            float srcY = faceInfo.points[(data.index - 1) * 2 + 1];
            float amtx = scale * data.amountX;
            float amty = scale * (-data.amountY);
            // Standard 2D rotation by -roll; with roll 0 and FACE_DEFAULT's landmark 8 on a
            // 400-wide face, this gives (srcX+20, srcY-4).
            float toX = (float) (Math.cos(-rot) * amtx - Math.sin(-rot) * amty + srcX);
            float toY = (float) (Math.sin(-rot) * amtx + Math.cos(-rot) * amty + srcY);
            mTmpPoints[4] = srcX;
            mTmpPoints[5] = srcY;
            mTmpPoints[6] = 0.0f;
            mTmpPoints[7] = 1.0f;
            // Maps the point as (x, y, 0, 1) through faceMatrix into origin pixels, then scales it
            // down for the shader.
            Matrix.multiplyMV(mTmpPoints, 0, faceMatrix, 0, mTmpPoints, 4);
            mSrcPoints[is + 0] = mTmpPoints[0] / PRECISION_SCALE;
            mSrcPoints[is + 1] = mTmpPoints[1] / PRECISION_SCALE;
            mTmpPoints[4] = toX;
            mTmpPoints[5] = toY;
            mTmpPoints[6] = 0.0f;
            mTmpPoints[7] = 1.0f;
            Matrix.multiplyMV(mTmpPoints, 0, faceMatrix, 0, mTmpPoints, 4);
            mToPoints[is + 0] = mTmpPoints[0] / PRECISION_SCALE;
            mToPoints[is + 1] = mTmpPoints[1] / PRECISION_SCALE;
            // imageScale folds in faceMatrix's x-scale (the length of its first column's x,y), so
            // the radius is in the same pixels as the mapped points: 0.73 x 400 x 1 / 1000 sends
            // 0.292.
            mApplyRanges[count] = (data.range * imageScale) / PRECISION_SCALE;
            count++;
        }
        for (int i = count; i < MAX_WARP_DATA_COUNT; i++) {
            mApplyRanges[i] = 0.0f;
        }

        // All nine slots are sent every frame, whatever the list length.
        GLES20.glUniform2fv(mSrcPointLocation, MAX_WARP_DATA_COUNT, mSrcPoints, 0);
        GLES20.glUniform2fv(mToPointLocation, MAX_WARP_DATA_COUNT, mToPoints, 0);
        GLES20.glUniform1fv(mApplyRangeLocation, MAX_WARP_DATA_COUNT, mApplyRanges, 0);
    }

    @GLRenderThread
    public void reset() {
        // Returns to the FACE_DEFAULT list; the GL program is kept.
        mCheekWarpingData = CheekWarpingData.DATA_MAP.get(ReshapeType.FACE_DEFAULT);
    }

    /**
     * Evicts the program obtained in initialize, so initialize must run again before this renderer
     * draws.
     */
    @GLRenderThread
    public void release() {
        reset();

        mContext.getGLProgramManager().evict(mProgram);
    }
}
