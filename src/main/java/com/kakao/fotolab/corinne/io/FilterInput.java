/*
 * Base for filter inputs: initialize sets up GL resources, get supplies the current texture to the
 * pipeline, and release frees them.
 */
package com.kakao.fotolab.corinne.io;

import com.kakao.fotolab.corinne.core.AdjustmentInput;
import com.kakao.fotolab.corinne.gl.GLContext;
import com.kakao.fotolab.corinne.gl.GLTexture;

public abstract class FilterInput implements AdjustmentInput<GLTexture> {

    public abstract void initialize(GLContext glContext);

    @Override
    public abstract GLTexture get();

    public abstract void release();
}
