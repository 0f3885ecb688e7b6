/*
 * Draws with the basic module's shader from FilterAssetManager and a plain GLTextureRenderer. It
 * sets no uniforms and accepts no parameters, so the filter carries no adjustable state.
 */
package com.kakao.fotolab.corinne.filters;

import com.kakao.fotolab.corinne.FilterAssetManager;
import com.kakao.fotolab.corinne.core.Filter;
import com.kakao.fotolab.corinne.gl.GLContext;
import com.kakao.fotolab.corinne.gl.GLProgram;
import com.kakao.fotolab.corinne.gl.GLTextureRenderer;

public class BasicFilter extends Filter {
    public static final String MODULE = "basic";

    /**
     * Constructor
     */
    public BasicFilter(GLContext glContext) {
        super(glContext, MODULE);
    }

    public String[] getShader() {
        return FilterAssetManager.getInstance().getShader(MODULE);
    }

    protected GLTextureRenderer createRenderer(GLProgram glProgram) {
        return new GLTextureRenderer(glProgram);
    }
}
