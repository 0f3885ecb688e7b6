/*
 * Contract for outputs that consume GL textures: initialize on a GL context, capture the result as
 * a bitmap directly or via a callback, then release.
 */
package com.kakao.fotolab.corinne.io;

import android.graphics.Bitmap;

import com.kakao.fotolab.corinne.core.AdjustmentOutput;
import com.kakao.fotolab.corinne.gl.GLContext;
import com.kakao.fotolab.corinne.gl.GLTexture;

/**
 * Interface to represent the output of GPU filter processing results
 */
public interface FilterOutput extends AdjustmentOutput<GLTexture> {

    public abstract void initialize(GLContext glContext);

    public abstract Bitmap capture();

    public abstract void capture(FilterOutputCaptureCallback l);

    public abstract void release();
}
