package com.kakao.fotolab.corinne.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * GL helper class for rendering to {@link GLTexture}
 */
public class GLTextureRenderer extends GLRenderer{
    private GLTexture mTexture;
    int[] mReadPixelOutputSize = new int[2]; /* For getBitmap()'s returned buffer size (width, height)  */
    private int[] mFrameBuffer = new int[1];

    /**
     * Needs a current GL context. One framebuffer is created here and reused for every target
     * texture.
     */
    public GLTextureRenderer(GLProgram program) {
        super(program);
        mFrameBuffer[0] = 0;
        GLES20.glGenFramebuffers(1, mFrameBuffer, 0);
    }

    @Override
    protected void activateRenderBuffer() {
        // The texture is attached at level 0 on every activation, so a setTexture() call takes
        // effect on the next draw. mTexture must be non-null.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                mTexture.getTarget(), mTexture.getName(), 0);
    }

    @Override
    protected void onBeforeDraw(Map<String, GLTexture> inputs) {
    }

    @Override
    protected void updateViewport() {
        // The viewport matches the texture size, so the draw covers the whole texture.
        GLES20.glViewport(0, 0, mTexture.getWidth(), mTexture.getHeight());
    }

    @Override
    public void release() {
        // Only the framebuffer is deleted; the texture stays with whoever set it.
        GLES20.glDeleteFramebuffers(1, mFrameBuffer, 0);
    }

    /* 아래 부터는 FBO(FrameBuffer Object)를 위한 함수들 */

    public void setTexture(GLTexture texture){
        mTexture = texture;
    }

    /**
     * getTexture: 렌더링될 Texture를 리턴한다.
     *
     * @return texture
     */
    public GLTexture getTexture(){
        return mTexture;
    }

    /**
     * getBitmap: 렌더링 결과가 저장된 비트맵을 리턴한다.
     *
     * @return bitmap
     */
    public Bitmap getBitmap(){
        Bitmap bitmap;

        if(mTexture == null){
            bitmap = null;
        } else {
            // 렌더링 결과가 저장된 비트맵 리턴
            activateRenderBuffer();
            // Binds the framebuffer first so that glReadPixels reads the texture. The framebuffer
            // stays bound afterwards.
            ByteBuffer buf = readPixels(mReadPixelOutputSize);
            bitmap = Bitmap.createBitmap(mReadPixelOutputSize[0], mReadPixelOutputSize[1], Bitmap.Config.ARGB_8888);
            // glReadPixels returns the bottom row first, so the bitmap is vertically flipped
            // relative to GL window coordinates.
            bitmap.copyPixelsFromBuffer(buf);
        }
        return bitmap;
    }

    /**
     * readPixels
     *
     * @param out_size receives the width and height of the returned data
     * @return null - if mTexture is null. ByteBuffer - rendered pixel data in RGBA_8888.
     */
    public ByteBuffer readPixels(int[] out_size) {
        if (mTexture == null) {
            return null;
        }

        int width = mTexture.getWidth();
        int height = mTexture.getHeight();
        // Uses four bytes per pixel; for example, 1920x1080 needs 8294400 bytes on the Java heap.
        ByteBuffer buf = ByteBuffer.allocate(width * height * 4);
        // Reads whatever framebuffer is bound, so callers other than getBitmap() must bind it
        // first. out_size needs at least two elements.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);

        out_size[0] = width;
        out_size[1] = height;
        return buf;
    }
}
