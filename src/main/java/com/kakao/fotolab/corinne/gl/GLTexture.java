/*
 * Wraps one GL texture object and records its target, size, formats and type, so later uploads and
 * resizes reuse what creation chose. The factories pick RGBA byte, bitmap-derived, luminance or
 * external-target settings and pass them to one of two constructors. Each constructor generates a
 * name, binds it, applies linear and clamp-to-edge parameters, allocates storage unless the target
 * is GL_TEXTURE_EXTERNAL_OES, checks for GL errors and unbinds. Every method issues GL calls, so
 * it must run where a GL context is current, and delete() releases the name.
 */
package com.kakao.fotolab.corinne.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.kakao.fotolab.corinne.utils.L;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Mutable opengl texture
 */
public class GLTexture {
    /**
     * Passed as the target to the GL calls; the constructors and update(int, int) compare against
     * it to skip allocating storage.
     */
    public static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
    /**
     * create with initial data
     */
    public static GLTexture create(int width, int height, Buffer pixels){
        // RGBA with unsigned bytes is four bytes per pixel, so a 2x2 texture reads 16 bytes from
        // pixels.
        return new GLTexture(GLES20.GL_TEXTURE_2D, 0,
                GLES20.GL_RGBA, width, height, GLES20.GL_RGBA, 0, GLES20.GL_UNSIGNED_BYTE, pixels);
    }

    /**
     * create texture with allocated but uninitialized storage
     */
    public static GLTexture create(int width, int height){
        // Passing null pixels makes glTexImage2D reserve the width*height storage without filling
        // it.
        return new GLTexture(GLES20.GL_TEXTURE_2D, 0,
                GLES20.GL_RGBA, width, height, GLES20.GL_RGBA, 0, GLES20.GL_UNSIGNED_BYTE, null);
    }

    public static GLTexture create(Bitmap bmp){
        // Internal format and type come from the bitmap itself through GLUtils in the bitmap
        // constructor.
        return new GLTexture(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
    }

    public static GLTexture createOESTexture(int width, int height){
        // With the external target the constructor skips glTexImage2D, so width and height are
        // only recorded here and no storage is allocated.
        return new GLTexture(GL_TEXTURE_EXTERNAL_OES, 0, GLES20.GL_RGBA, width, height,
                GLES20.GL_RGBA, 0, GLES20.GL_UNSIGNED_BYTE, null);
    }

    public static GLTexture createYUVTexture(byte[] data, int width, int height) {
        Buffer pixels = ByteBuffer.wrap(data);
        // Luminance with unsigned bytes takes one byte per pixel, so a 640x480 frame uploads
        // 307200 bytes from data.
        GLTexture texture = new GLTexture(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height,
                GLES20.GL_LUMINANCE, 0, GLES20.GL_UNSIGNED_BYTE, pixels);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getName());
        // Nearest filtering replaces the linear default set in the constructor, so each texel is
        // read without blending with its neighbours.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        // Unbinding keeps later calls on GL_TEXTURE_2D from changing this texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return texture;
    }

    /**
     * GL name of the texture; delete() sets it to 0, which marks the object as already freed.
     */
    private int mName;
    private int mWidth, mHeight;

    /**
     * Stored so update and resize calls can repeat the settings used at creation.
     */
    private int mTarget, mLevel, mInternalFormat, mBorder, mFormat, mType;

    private GLTexture(int target, int level, int internal_format, int w, int h, int format, int border,
            int type, Buffer pixels){
        int[] name = new int[1];
        GLES20.glGenTextures(1, name, 0);

        mName = name[0];
        mTarget = target;
        mLevel = level;
        mInternalFormat = internal_format;
        mWidth = w;
        mHeight = h;
        mBorder = border;
        mFormat = format;
        mType = type;

        // glTexParameteri and glTexImage2D act on the texture bound to the target, so binding must
        // come first.
        GLES20.glBindTexture(mTarget, mName);
        defaultTexParameters();

        /* Storage of a GL_TEXTURE_EXTERNAL_OES texture is not allocated here. */
        if (mTarget != GL_TEXTURE_EXTERNAL_OES) {
            GLES20.glTexImage2D(mTarget, mLevel, mInternalFormat, mWidth, mHeight, mBorder, mFormat,
                    mType, pixels);
        }
        // The single-string overload only logs a GL error and never throws, so construction
        // finishes even when the upload failed.
        GLTools.checkGLError("GLTexture:create with buffer - " + toString());
        GLES20.glBindTexture(mTarget, 0);
    }

    private GLTexture(int target, int level, Bitmap bitmap, int border){
        int[] name = new int[1];
        GLES20.glGenTextures(1, name, 0);

        int internal_format = GLUtils.getInternalFormat(bitmap);
        int type = GLUtils.getType(bitmap);

        mName = name[0];
        mTarget = target;
        mLevel = level;
        mInternalFormat = internal_format;
        mWidth = bitmap.getWidth();
        mHeight = bitmap.getHeight();
        mBorder = border;
        // The format is set equal to the internal format, as GLES 2.0 requires the two to match
        // for uploads.
        mFormat = mInternalFormat;
        mType = type;

        GLES20.glBindTexture(mTarget, mName);
        defaultTexParameters();

        if (mTarget != GL_TEXTURE_EXTERNAL_OES) {
            // GLUtils reads the bitmap's pixels and uploads them in one call, using the type
            // derived above.
            GLUtils.texImage2D(mTarget, mLevel, mInternalFormat, bitmap, type, mBorder);
        }

        GLTools.checkGLError("GLTexture:create with bitmap - " + toString());
        GLES20.glBindTexture(mTarget, 0);
    }


    /**
     * update a region of the texture with the given pixels
     */
    private boolean update(int target, int level, int x_offset, int y_offset, int width, int height,
            int format, int type, Buffer pixels) {
        // The stored target, level, format and type are overwritten with the arguments; the public
        // callers pass the stored values back, so these stay unchanged.
        mTarget = target;
        mLevel = level;
        mFormat = format;
        mType = type;
        GLES20.glBindTexture(mTarget, mName);

        // Sub-image upload writes into the existing storage without reallocating it, so the region
        // must fit inside the current size.
        GLES20.glTexSubImage2D(mTarget, mLevel, x_offset, y_offset, width, height,
                mFormat, mType, pixels);
        GLES20.glBindTexture(mTarget, 0);
        GLTools.checkGLError("GLTexture:update with buffer - " + toString());
        return true;
    }

    public boolean update(Bitmap bmp) {
        // A size mismatch is logged and returns false without any GL call, leaving the texture
        // contents as they were.
        if (bmp.getWidth() != mWidth || bmp.getHeight() != mHeight) {
            L.w("Invalid data, GLTexture size: %dx%d, input bitmap: %dx%d",
                    mWidth, mHeight, bmp.getWidth(), bmp.getHeight());
            return false;
        }
        // Writes the whole texture starting at the origin, using the stored format and type.
        return update(mTarget, mLevel, 0, 0, bmp, mFormat, mType);
    }

    private boolean update(int target, int level, int x_offset, int y_offset, Bitmap bmp, int format, int type){
        mTarget = target;
        mLevel = level;
        mFormat = format;
        mType = type;

        GLES20.glBindTexture(mTarget, mName);
        GLUtils.texSubImage2D(mTarget, mLevel, x_offset, y_offset, bmp, mFormat, mType);
        GLES20.glBindTexture(mTarget, 0);
        GLTools.checkGLError("GLTexture:update with bitmap - " + toString());
        return true;
    }

    public boolean update(int[] bmp) {
        // One int per pixel is expected, so a 100x50 texture needs exactly 5000 ints.
        if (bmp.length != mWidth * mHeight) {
            L.w("invalid data, GLTexture size: %dx%d, input data: %d", mWidth, mHeight, bmp.length);
            return false;
        }

        // The int array is wrapped rather than copied, and uploaded over the full width and
        // height.
        return update(mTarget, mLevel, 0, 0, mWidth, mHeight, mFormat, mType,
                IntBuffer.wrap(bmp));
    }

    public void update(int w, int h) {
        // An unchanged size returns early, so the existing contents survive.
        if (w == mWidth && h == mHeight) {
            return;
        }

        // The new size is recorded even for the external target, where no storage is touched.
        mWidth = w;
        mHeight = h;

        if (mTarget != GL_TEXTURE_EXTERNAL_OES) {
            GLES20.glBindTexture(mTarget, mName);
            // Reallocating with null pixels discards the previous contents, and level and border
            // are always 0 here.
            GLES20.glTexImage2D(mTarget, 0, mInternalFormat, mWidth, mHeight, 0, mFormat,
                    mType, null);
            GLES20.glBindTexture(mTarget, 0);
        }
        GLTools.checkGLError("GLTexture:update with width/height - " + toString());
    }

    /**
     * default texture parameters - LINEAR with CLAMP_TO_EDGE
     */
    private void defaultTexParameters(){
        // These act on whatever texture is bound to mTarget, so both constructors call this right
        // after binding their new name.
        GLES20.glTexParameteri(mTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(mTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(mTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(mTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public int getName(){
        return mName;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getTarget() {
        return mTarget;
    }

    public int getInternalFormat() {
        return mInternalFormat;
    }

    public int getFormat() {
        return mFormat;
    }

    public int getType() {
        return mType;
    }

    public void delete() {
        // A second call does nothing because the name was reset to 0 on the first.
        if (mName != 0) {
            int[] texture = new int[1];
            texture[0] = mName;
            GLES20.glDeleteTextures(1, texture, 0);
            mName = 0;
        }
    }

    @Override
    public String toString() {
        // Used in the error-check messages, so a logged GL error shows which texture and settings
        // were involved.
        return "GLTexture{" +
                "mName=" + mName +
                ", mWidth=" + mWidth +
                ", mHeight=" + mHeight +
                ", mTarget=" + mTarget +
                ", mInternalFormat=" + mInternalFormat +
                ", mFormat=" + mFormat +
                ", mType=" + mType +
                '}';
    }
}
