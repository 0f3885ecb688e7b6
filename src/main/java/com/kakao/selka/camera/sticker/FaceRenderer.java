/*
 * Draws the landmark points of every given face as white 5-pixel GL points, using faceMatrix as
 * the MVP matrix. initialize must run before render, because render uses the program and locations
 * it caches. Each render refills one direct float buffer with the points of all faces and draws
 * them in a single call.
 */
package com.kakao.selka.camera.sticker;

import android.opengl.GLES20;

import com.kakao.facialfeaturedetection.FaceInfo;
import com.kakao.fotolab.corinne.gl.GLContext;
import com.kakao.fotolab.corinne.gl.GLProgram;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

public class FaceRenderer {
    public static final String FACE_VSH = ""
            + "attribute vec4 a_position;\n"
            + "uniform mat4 u_mvpMatrix;\n"
            + "void main() {\n"
            + "   gl_PointSize = 5.0;\n"
            + "   gl_Position = u_mvpMatrix * a_position; \n"
            + "}";

    public static final String FACE_FSH = ""
            + "precision mediump float;\n"
            + "uniform float u_color;\n"
            + "void main() {\n"
            + "  gl_FragColor = vec4(u_color, u_color, u_color, 1.0);\n"
            + "}";

    private GLContext mContext;

    private GLProgram mFaceProgram;
    private int mFacePositionLocation;
    private int mFaceMvpMatrixLocation;
    private int mFaceColorLocation;

    private FloatBuffer mFacePointBuffer;

    public static final int FACE_COMPONENT_COUNT = 2;

    public FaceRenderer() {
        // 1992 bytes hold 498 floats. If all faces together hold more, put throws
        // BufferOverflowException.
        mFacePointBuffer = ByteBuffer.allocateDirect(1992)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
    }

    public void initialize(GLContext context) {
        mContext = context;

        mFaceProgram = context.getGLProgramManager().getProgram(FACE_VSH, FACE_FSH);
        mFacePositionLocation = mFaceProgram.attribLocation("a_position");
        mFaceMvpMatrixLocation = mFaceProgram.uniformLocation("u_mvpMatrix");
        mFaceColorLocation = mFaceProgram.uniformLocation("u_color");
    }

    private void updateFacePointBuffer(final List<FaceInfo> faceInfos) {
        mFacePointBuffer.clear();
        for (int i = 0; i < faceInfos.size(); i++) {
            mFacePointBuffer.put(faceInfos.get(i).points);
        }
    }

    public void render(List<FaceInfo> faceInfos, float[] faceMatrix) {
        updateFacePointBuffer(faceInfos);

        GLES20.glUseProgram(mFaceProgram.getProgram());

        // Face points
        GLES20.glUniformMatrix4fv(mFaceMvpMatrixLocation, 1, false, faceMatrix, 0);
        GLES20.glUniform1f(mFaceColorLocation, 1f);

        mFacePointBuffer.position(0);
        // Two floats per vertex give an 8-byte stride.
        GLES20.glVertexAttribPointer(mFacePositionLocation, FACE_COMPONENT_COUNT, GLES20.GL_FLOAT,false, 8, mFacePointBuffer);
        GLES20.glEnableVertexAttribArray(mFacePositionLocation);

        // FACE_POINTS_NUM counts floats, so dividing the total by 2 gives the number of x,y
        // vertices.
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, (faceInfos.size() * FaceInfo.FACE_POINTS_NUM) / FACE_COMPONENT_COUNT);
    }

    public void reset() {
    }

    public void prepare() {
    }

    public void release() {
        mContext.getGLProgramManager().evict(mFaceProgram);
    }
}
