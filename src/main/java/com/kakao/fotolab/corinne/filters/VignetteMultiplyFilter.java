/*
 * Vignette filter that reuses the base class's alpha, lookup bitmap and renderer, and only swaps
 * in the shader registered under its own module name.
 */
package com.kakao.fotolab.corinne.filters;

import com.kakao.fotolab.corinne.FilterAssetManager;
import com.kakao.fotolab.corinne.gl.GLContext;

public class VignetteMultiplyFilter extends VignetteFilter {

    public static final String MODULE = "vignette_multiply";

    public VignetteMultiplyFilter(final GLContext glContext) {
        super(glContext, MODULE);
    }

    @Override
    public String[] getShader() {
        return FilterAssetManager.getInstance().getShader(VignetteMultiplyFilter.MODULE);
    }

}
