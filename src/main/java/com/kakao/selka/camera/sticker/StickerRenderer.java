/*
 * Draws decoded sticker frames as textured quads over a camera image, using one shared shader
 * program. initialize must run first on the GL thread to build the program and look up its
 * locations. prepare gives each drawing item a texture sized to it and hands the list to the
 * StickerPlayer created in the constructor. Each render call refreshes the items when the geometry
 * changes, binds the program and the interleaved quad vertices, and ticks the player with the
 * current time and the detected faces. renderTexture draws one texture with a given MVP matrix and
 * relies on the state render has bound; reset frees the item textures, and release also evicts the
 * program.
 */
package com.kakao.selka.camera.sticker;

import android.opengl.GLES20;

import com.kakao.facialfeaturedetection.FaceInfo;
import com.kakao.fotolab.corinne.annotation.GLRenderThread;
import com.kakao.fotolab.corinne.gl.GLContext;
import com.kakao.fotolab.corinne.gl.GLProgram;
import com.kakao.fotolab.corinne.gl.GLRenderer;
import com.kakao.fotolab.corinne.gl.GLTexture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

public class StickerRenderer {
    private GLContext mContext;

    private GLProgram mProgram;
    private int mPositionLocation;
    private int mTexCoordLocation;

    private int mMvpMatrixLocation;
    private int mTexOriginLocation;

    private final FloatBuffer mVertexBuffer;

    /**
     * Last seen face canvas size and orientation, kept only to detect changes in render;
     * orientation starts at -1 so the first render with a real orientation refreshes the items.
     */
    private int[] mFaceCanvasSize = new int[2];
    private int mFaceCanvasOrientation;

    /**
     * Last image size pushed to the items as their canvas size; zero until the first render, so
     * any real size triggers a refresh.
     */
    private int mImageWidth;
    private int mImageHeight;

    private final StickerPlayer mStickerPlayer;

    public StickerRenderer() {
        mStickerPlayer = new StickerPlayer(this);

        // Direct native-order buffer holding GLRenderer.VERTICES; put leaves its position at the
        // end, so render sets the position again before each attribute pointer call.
        mVertexBuffer = ByteBuffer.allocateDirect(GLRenderer.VERTICES.length * 4).
                order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(GLRenderer.VERTICES);

        mFaceCanvasOrientation = -1;
    }

    @GLRenderThread
    public void initialize(final GLContext context) {
        mContext = context;

        // The vertex shader moves each quad corner by u_mvpMatrix, and the fragment shader outputs
        // the sampled texel unchanged.
        final String vertexShader = "" +
                "attribute vec4 a_position;                 \n" +
                "attribute vec2 a_texCoord;                 \n" +
                "varying vec2 v_texCoord;                   \n" +
                "uniform mat4 u_mvpMatrix;                  \n" +
                "void main()                                \n" +
                "{                                          \n" +
                "   gl_Position = u_mvpMatrix * a_position; \n" +
                "   v_texCoord = a_texCoord;                \n" +
                "}                                          \n";

        final String fragmentShader = "" +
                "precision highp float;                               \n" +
                "uniform sampler2D texOrigin;                         \n" +
                "varying vec2 v_texCoord;                             \n" +
                "void main() {                                        \n" +
                "   vec4 colorRgba = texture2D(texOrigin, v_texCoord);\n" +
                "   gl_FragColor = colorRgba;                         \n" +
                "}                                                    \n";


        // The program comes from the context's program manager, and release evicts it from that
        // same manager.
        mProgram = context.getGLProgramManager().getProgram(vertexShader, fragmentShader);

        mPositionLocation = mProgram.attribLocation("a_position");
        mTexCoordLocation = mProgram.attribLocation("a_texCoord");
        mMvpMatrixLocation = mProgram.uniformLocation("u_mvpMatrix");
        mTexOriginLocation = mProgram.uniformLocation("texOrigin");
    }

    @GLRenderThread
    public void prepare(final List<StickerDrawingItem> drawingItems, float[] faceMatrix) {
        for (StickerDrawingItem drawingItem : drawingItems) {
            // Each item gets a new texture sized to its own width and height; reset is where these
            // textures are deleted.
            drawingItem.setTexture(GLTexture.create(drawingItem.getWidth(), drawingItem.getHeight()));
            // Only face items receive the face matrix.
            if (drawingItem instanceof StickerFaceDrawingItem) {
                ((StickerFaceDrawingItem) drawingItem).setFaceMatrix(faceMatrix);
            }
        }

        mStickerPlayer.setStickerDrawingItems(drawingItems);
    }

    @GLRenderThread
    public void render(final List<FaceInfo> faceInfos, int faceCanvasWidth, int faceCanvasHeight, int faceCanvasOrientation,
                       int imageWidth, int imageHeight) {

        // Any change in face canvas size, orientation or image size marks every item's matrix
        // stale; rotating from 0 to 90 with the same sizes still enters this branch.
        if ((mFaceCanvasSize[0] != faceCanvasWidth || mFaceCanvasSize[1] != faceCanvasHeight ||
                mFaceCanvasOrientation != faceCanvasOrientation) || mImageWidth != imageWidth || mImageHeight != imageHeight) {

            final List<StickerDrawingItem> items = mStickerPlayer.getStickerDrawingItems();
            for (StickerDrawingItem item : items) {
                item.setFaceOrientation(faceCanvasOrientation);
                // Items get the image size as their canvas, not the face canvas size.
                item.setCanvasSize(imageWidth, imageHeight);
                item.invalidateMatrix();
            }

            mFaceCanvasSize[0] = faceCanvasWidth;
            mFaceCanvasSize[1] = faceCanvasHeight;

            mFaceCanvasOrientation = faceCanvasOrientation;

            mImageWidth = imageWidth;
            mImageHeight = imageHeight;
        }

        GLES20.glUseProgram(mProgram.getProgram());

        mVertexBuffer.position(0);
        // Each vertex is four floats with a 16-byte stride: two position floats at offset 0 and
        // two texture coordinates at offset 2.
        GLES20.glVertexAttribPointer(mPositionLocation, 2, GLES20.GL_FLOAT, false, 16, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(mPositionLocation);

        mVertexBuffer.position(2);
        GLES20.glVertexAttribPointer(mTexCoordLocation, 2, GLES20.GL_FLOAT, false, 16, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(mTexCoordLocation);

        // Ticked last, after the program and attributes are bound, so any renderTexture call made
        // during the tick draws with this setup.
        mStickerPlayer.tick(System.currentTimeMillis(), faceInfos);
    }

    @GLRenderThread
    public void renderTexture(GLTexture t, int textureId, float[] mvp) {
        GLES20.glUniformMatrix4fv(mMvpMatrixLocation, 1, false, mvp, 0);

        // textureId selects both the texture unit from GLRenderer.TEXTURE_IDS and the sampler
        // value, so the two always match.
        GLES20.glActiveTexture(GLRenderer.TEXTURE_IDS[textureId]);
        GLES20.glBindTexture(t.getTarget(), t.getName());
        GLES20.glUniform1i(mTexOriginLocation, textureId);

        // Four vertices drawn as a triangle strip form one quad from the buffer bound in render.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    @GLRenderThread
    public void reset() {
        // Textures are deleted before the list is cleared, because once it is cleared they can no
        // longer be reached from here.
        for (StickerDrawingItem drawingItem : mStickerPlayer.getStickerDrawingItems()) {
            GLTexture texture = drawingItem.getTexture();
            if (texture != null) {
                texture.delete();
            }
        }

        mStickerPlayer.clearStickerDrawingItems();

        // Sizes return to zero and orientation to -1, so the next render with real values
        // refreshes the next prepared items.
        mFaceCanvasSize[0] = 0;
        mFaceCanvasSize[1] = 0;
        mFaceCanvasOrientation = -1;
        mImageWidth = 0;
        mImageHeight = 0;
    }

    @GLRenderThread
    public void release() {
        reset();

        // mContext is set only by initialize, so release requires initialize to have run.
        mContext.getGLProgramManager().evict(mProgram);
    }
}
