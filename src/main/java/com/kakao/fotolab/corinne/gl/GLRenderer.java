/*
 * Base class for drawing input textures onto a full-screen quad with a GLProgram. render fixes the
 * order: the subclass binds its target framebuffer, then sets the viewport, and then draw runs.
 * draw clears the target, installs the program with an identity MVP, binds each texture to its own
 * unit, points both attributes into one interleaved vertex buffer, lets the subclass adjust
 * uniforms in onBeforeDraw and draws a four-vertex triangle strip. The program must declare
 * a_position, a_texCoord and u_mvpMatrix, since the constructor looks them up and GLProgram throws
 * otherwise.
 */
package com.kakao.fotolab.corinne.gl;

import android.opengl.GLES20;
import android.support.annotation.NonNull;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class GLRenderer {

    public static final String TEXTURE_ORIGIN = "texOrigin";

    public static final String ATTRIB_POSITION = "a_position";
    public static final String ATTRIB_TEXCOORD = "a_texCoord";

    public static final String UNIFORM_MVPMATRIX = "u_mvpMatrix";
    public static final String UNIFORM_TEX_ORIGIN = "texOrigin";
    public static final String UNIFORM_WIDTH = "width";
    public static final String UNIFORM_HEIGHT = "height";

    /**
     * Texture unit enums, indexed by the order in which draw binds textures, so one render can
     * bind at most 21 textures.
     */
    public static int[] TEXTURE_IDS = {
            GLES20.GL_TEXTURE0,
            GLES20.GL_TEXTURE1,
            GLES20.GL_TEXTURE2,
            GLES20.GL_TEXTURE3,
            GLES20.GL_TEXTURE4,
            GLES20.GL_TEXTURE5,
            GLES20.GL_TEXTURE6,
            GLES20.GL_TEXTURE7,
            GLES20.GL_TEXTURE8,
            GLES20.GL_TEXTURE9,
            GLES20.GL_TEXTURE10,
            GLES20.GL_TEXTURE11,
            GLES20.GL_TEXTURE12,
            GLES20.GL_TEXTURE13,
            GLES20.GL_TEXTURE14,
            GLES20.GL_TEXTURE15,
            GLES20.GL_TEXTURE16,
            GLES20.GL_TEXTURE17,
            GLES20.GL_TEXTURE18,
            GLES20.GL_TEXTURE19,
            GLES20.GL_TEXTURE20};

    public static final int FLOAT_SIZE = 4;

    public static final int POSITION_COMPONENT_COUNT = 2;
    public static final int TEXCOORD_COMPONENT_COUNT = 2;
    /**
     * Bytes from one vertex to the next: (2 + 2) * 4 = 16, because position and texture coordinate
     * are interleaved in one array.
     */
    public static final int STRIDE = (POSITION_COMPONENT_COUNT + TEXCOORD_COMPONENT_COUNT) * FLOAT_SIZE;
    // offsets are in floats, used as buffer positions
    public static final int POSITION_OFFSET = 0;
    public static final int TEXCOORD_OFFSET = 2;

    /**
     * Corners run bottom-left, bottom-right, top-left, top-right, so a GL_TRIANGLE_STRIP of these
     * four makes two triangles. They cover clip space from -1 to 1, with texture coordinates
     * running 0 to 1 across it.
     */
    public static final float[] VERTICES = {
            // x, y, u, v
            -1.0f, -1.0f, 0.0f, 0.0f,
            1.0f, -1.0f, 1.0f, 0.0f,
            -1.0f, 1.0f, 0.0f, 1.0f,
            1.0f, 1.0f, 1.0f, 1.0f
    };

    public static final float[] IDENTITY_MATRIX = {
            1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f
    };

    protected GLProgram mProgram;
    protected FloatBuffer mVertexBuffer;
    protected FloatBuffer mTexCoordBuffer;

    private int mPositionLocation;
    private int mTexCoordLocation;
    private int mMvpMatrixLocation;

    public GLRenderer(@NonNull GLProgram program) {
        mProgram = program;

        // glVertexAttribPointer needs a direct buffer in native byte order. After put the position
        // sits at the end, which draw resets before each use.
        ByteBuffer vbb = ByteBuffer.allocateDirect(VERTICES.length * FLOAT_SIZE);
        vbb.order(ByteOrder.nativeOrder());
        mVertexBuffer = vbb.asFloatBuffer();
        mVertexBuffer.put(VERTICES);

        mPositionLocation = mProgram.attribLocation(ATTRIB_POSITION);
        mTexCoordLocation = mProgram.attribLocation(ATTRIB_TEXCOORD);
        mMvpMatrixLocation = mProgram.uniformLocation(UNIFORM_MVPMATRIX);
    }

    /**
     * Handles the single-input case by binding the texture under texOrigin, the sampler name
     * BASIC_FSH uses.
     */
    public void render(GLTexture texture) {
        Map<String, GLTexture> inputs = new HashMap<>();
        inputs.put(TEXTURE_ORIGIN, texture);
        render(inputs);
    }

    /**
     * Each key of textures must name a sampler uniform in the program, because draw looks up its
     * location by that key.
     */
    public void render(Map<String, GLTexture> textures) {
        activateRenderBuffer();
        updateViewport();
        draw(textures);
    }

    protected abstract void activateRenderBuffer();

    protected void draw(Map<String, GLTexture> textures) {
        // Clears to opaque black, so areas the quad does not cover, such as letterbox bars, hold
        // no old content.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glUseProgram(mProgram.getProgram());

        // Default MVP for every draw; onBeforeDraw runs later, so a subclass can overwrite it.
        GLES20.glUniformMatrix4fv(mMvpMatrixLocation, 1, false, IDENTITY_MATRIX, 0);

        // Units follow the map's iteration order: the first texture goes to unit 0 and its sampler
        // is set to 0, the second to unit 1, and so on. The sampler gets the unit index, not the
        // GL_TEXTUREn enum.
        int index = 0;
        Set<String> textureNames = textures.keySet();
        for (String textureName : textureNames) {
            GLTexture texture = textures.get(textureName);
            GLES20.glActiveTexture(TEXTURE_IDS[index]);
            GLES20.glBindTexture(texture.getTarget(), texture.getName());
            GLES20.glUniform1i(mProgram.uniformLocation(textureName), index);
            index++;
        }

        ((Buffer) mVertexBuffer).position(POSITION_OFFSET);
        // The buffer position set on the line above is this attribute's start: float 0 for x, y
        // here and float 2 for u, v below. Both use STRIDE, 16 bytes between vertices.
        GLES20.glVertexAttribPointer(mPositionLocation, POSITION_COMPONENT_COUNT, GLES20.GL_FLOAT, false, STRIDE, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(mPositionLocation);

        ((Buffer) mVertexBuffer).position(TEXCOORD_OFFSET);
        GLES20.glVertexAttribPointer(mTexCoordLocation, TEXCOORD_COMPONENT_COUNT, GLES20.GL_FLOAT, false, STRIDE, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(mTexCoordLocation);

        // Runs after all default state is set, so anything a subclass sets here overrides it for
        // this draw.
        onBeforeDraw(textures);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    protected abstract void onBeforeDraw(Map<String, GLTexture> textures);

    protected abstract void updateViewport();

    public abstract void release();
}
