/*
 * Wraps a bitmap as a filter input: initialize builds a GL texture from it, get returns that
 * texture, and release deletes it, so get and release expect initialize to have run.
 */
package com.kakao.fotolab.corinne.io;

import android.graphics.Bitmap;

import com.kakao.fotolab.corinne.gl.GLContext;
import com.kakao.fotolab.corinne.gl.GLTexture;

public class BitmapInput extends FilterInput {

    private final Bitmap mBitmap;
    private GLTexture mTexture;

    public BitmapInput(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    @Override
    public void initialize(GLContext glContext) {
        mTexture = GLTexture.create(mBitmap);
    }

    @Override
    public GLTexture get() {
        return mTexture;
    }

    @Override
    public void release() {
        mTexture.delete();
    }
}
