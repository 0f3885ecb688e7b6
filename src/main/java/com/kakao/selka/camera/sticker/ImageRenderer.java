/*
 * Draws a texture onto a fixed mesh through one GL program, and has a second program that can plot
 * the mesh's vertices as yellow points. The constructor builds the mesh buffers once and needs no
 * GL context. initialize must then run on the render thread to fetch both programs and cache their
 * attribute and uniform locations. release evicts the programs through the context saved by
 * initialize, so it must come after initialize. Both draw paths read one vertex buffer as
 * interleaved five-float vertices, with positions first and texture coordinates after.
 */
package com.kakao.selka.camera.sticker;

import android.opengl.GLES20;

import com.kakao.fotolab.corinne.annotation.GLRenderThread;
import com.kakao.fotolab.corinne.gl.GLContext;
import com.kakao.fotolab.corinne.gl.GLProgram;
import com.kakao.fotolab.corinne.gl.GLRenderer;
import com.kakao.fotolab.corinne.gl.GLTexture;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class ImageRenderer {
    /**
     * Program and locations for the textured draw; all four locations are filled only by
     * initialize.
     */
    private GLProgram mImageProgram;
    private int mImagePositionLocation;
    private int mImageTexCoordLocation;
    private int mImageMvpMatrixLocation;
    private int mImageTexOriginLocation;

    // for point visualize
    private GLProgram mPointProgram;
    private int mPointPositionLocation;
    private int mPointMvpMatrixLocation;
    private int mPointColorLocation;
    /**
     * Vertex count for the point draw, which walks the vertices in buffer order without using the
     * index buffer.
     */
    private int mNumOfVertices;

    // Vertex buffer
    private FloatBuffer mVertexBuffer;
    private ShortBuffer mIndicesBuffer;
    /**
     * Index count passed to glDrawElements; each three indices form one triangle.
     */
    private int mNumOfIndices;
    private GLContext mContext;

    public static final int MAX_CONTROL_POINTS = 40;

    public static final String IMAGE_VSH =
            "attribute vec4 a_position;\n" +
                    "attribute vec2 a_texCoord;\n" +
                    "varying vec2 v_texCoord;\n" +
                    "uniform mat4 u_mvpMatrix;\n" +
                    "void main() {\n" +
                    "  gl_Position = u_mvpMatrix * a_position; \n" +
                    "  v_texCoord = a_texCoord;\n" +
                    "}\n";

    public static final String IMAGE_FSH =
            "precision highp float;\n" +
                    "uniform sampler2D texOrigin;\n" +
                    "varying vec2 v_texCoord;\n" +
                    "void main() {\n" +
                    "  vec4 colorRgba = texture2D(texOrigin, v_texCoord);\n" +
                    "  gl_FragColor = colorRgba;\n" +
                    "}\n";

    public static final String POINT_VSH =
            "attribute vec4 a_position;\n" +
                    "uniform mat4 u_mvpMatrix;\n" +
                    "void main() {\n" +
                    "  gl_PointSize = 3.0;\n" +
                    "  gl_Position = u_mvpMatrix * a_position; \n" +
                    "}";

    public static final String POINT_FSH =
            "precision mediump float;\n" +
                    "uniform vec3 u_color;\n" +
                    "void main() {\n" +
                    "  gl_FragColor = vec4(u_color, 1.0);\n" +
                    "}";

    public ImageRenderer() {
        PlaneTextureMesh mesh = new PlaneTextureMesh(2.0f, 2.0f, 10, 10);

        mVertexBuffer = mesh.getVerticesBuffer();
        mIndicesBuffer = mesh.getIndicesBuffer();
        mNumOfIndices = mesh.getNumOfIndices();
        mNumOfVertices = mesh.getNumOfVertices();
    }

    @GLRenderThread
    public void initialize(GLContext context) {
        mContext = context;

        mImageProgram = context.getGLProgramManager().getProgram(IMAGE_VSH, IMAGE_FSH);

        mImagePositionLocation = mImageProgram.attribLocation("a_position");
        mImageTexCoordLocation = mImageProgram.attribLocation("a_texCoord");
        mImageMvpMatrixLocation = mImageProgram.uniformLocation("u_mvpMatrix");
        mImageTexOriginLocation = mImageProgram.uniformLocation("texOrigin");

        mPointProgram = mContext.getGLProgramManager().getProgram(POINT_VSH, POINT_FSH);

        mPointPositionLocation = mPointProgram.attribLocation("a_position");
        mPointMvpMatrixLocation = mPointProgram.uniformLocation("u_mvpMatrix");
        mPointColorLocation = mPointProgram.uniformLocation("u_color");
    }

    public void prepare() {
    }

    @GLRenderThread
    public void reset() {
    }

    @GLRenderThread
    public void release() {
        mContext.getGLProgramManager().evict(mImageProgram);
        mContext.getGLProgramManager().evict(mPointProgram);
    }

    @GLRenderThread
    public void render(GLTexture origin) {
        // Samples from texture unit 0 with the identity matrix, so the mesh's own coordinates go
        // straight to clip space.
        renderImage(origin, 0, GLRenderer.IDENTITY_MATRIX);
    }

    @GLRenderThread
    private void renderPoint(float[] matrix) {
        GLES20.glUseProgram(mPointProgram.getProgram());

        // GL starts reading at the buffer's current position, and renderImage leaves it at 3, so
        // it is reset to 0 here; the 5-float (20-byte) stride skips each vertex's texture
        // coordinates.
        mVertexBuffer.position(0);
        GLES20.glVertexAttribPointer(mPointPositionLocation, 3, GLES20.GL_FLOAT, false, 5 * Float.SIZE / Byte.SIZE, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(mPointPositionLocation);

        GLES20.glUniformMatrix4fv(mPointMvpMatrixLocation, 1, false, matrix, 0);
        GLES20.glUniform3f(mPointColorLocation, 1.0f, 1.0f, 0.0f);

        // Draws each vertex once as a 3-pixel point, the size set in POINT_VSH.
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, mNumOfVertices);
    }

    @GLRenderThread
    public void renderImage(GLTexture texture, int textureIndex, float[] mvpMatrix) {
        GLES20.glUseProgram(mImageProgram.getProgram());

        // Position 0 with a 20-byte stride reads floats 0-2 of each vertex as its position.
        mVertexBuffer.position(0);
        GLES20.glVertexAttribPointer(mImagePositionLocation, 3, GLES20.GL_FLOAT, false, 5 * Float.SIZE / Byte.SIZE, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(mImagePositionLocation);

        // Moving the position to 3 makes GL start at the first texture coordinate, so with the
        // same stride it reads floats 3-4 of each vertex.
        mVertexBuffer.position(3);
        GLES20.glVertexAttribPointer(mImageTexCoordLocation, 2, GLES20.GL_FLOAT, false, 5 * Float.SIZE / Byte.SIZE, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(mImageTexCoordLocation);

        GLES20.glUniformMatrix4fv(mImageMvpMatrixLocation, 1, false, mvpMatrix, 0);
        // The sampler uniform takes a unit number while glActiveTexture takes the unit's enum, so
        // TEXTURE_IDS[textureIndex] must be the unit numbered textureIndex; with index 0, the
        // first entry is activated and texOrigin is set to 0.
        GLES20.glActiveTexture(GLRenderer.TEXTURE_IDS[textureIndex]);
        GLES20.glBindTexture(texture.getTarget(), texture.getName());
        GLES20.glUniform1i(mImageTexOriginLocation, textureIndex);

        // Draws the indexed triangles from the index buffer's current position; this class never
        // moves that position.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mNumOfIndices, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
    }
}
