/*
 * Reuses VignetteFilter, passing its own module name to the parent constructor. It overrides only
 * getShader, so the shader source is fetched by the "vignette_colorburn" name.
 */
package com.kakao.fotolab.corinne.filters;

import com.kakao.fotolab.corinne.FilterAssetManager;
import com.kakao.fotolab.corinne.gl.GLContext;

public class VignetteColorburnFilter extends VignetteFilter {

    public static final String MODULE = "vignette_colorburn";

    public VignetteColorburnFilter(GLContext glContext) {
        super(glContext, MODULE);
    }

    @Override
    public String[] getShader() {
        return FilterAssetManager.getInstance().getShader(MODULE);
    }

}
