/*
 * Renders the "overlay" shader with a single alpha uniform. Alpha starts at 1 and is clamped to
 * 0..1, whether it is set directly or through updateParameter. The renderer reads mAlpha on every
 * draw, so a new value takes effect on the next frame without rebuilding the program.
 */
package com.kakao.fotolab.corinne.filters;

import android.opengl.GLES20;

import com.kakao.fotolab.corinne.FilterAssetManager;
import com.kakao.fotolab.corinne.core.Filter;
import com.kakao.fotolab.corinne.gl.GLContext;
import com.kakao.fotolab.corinne.gl.GLProgram;
import com.kakao.fotolab.corinne.gl.GLTexture;
import com.kakao.fotolab.corinne.gl.GLTextureRenderer;
import com.kakao.fotolab.corinne.utils.L;

import java.util.Map;

public class OverlayFilter extends Filter {

    public static final String MODULE = "overlay";

    public static final String PARAM_ALPHA = "alpha";

    public static final String UNIFORM_ALPHA = "alpha";

    private float mAlpha;

    public OverlayFilter(GLContext glContext) {
        super(glContext, MODULE);

        mAlpha = 1.0f;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public void setAlpha(float alpha) {
        // Out-of-range input is clamped: -0.5 becomes 0 and 1.7 becomes 1. NaN fails both
        // comparisons and is stored as is.
        if (alpha < 0) {
            alpha = 0;
        } else if (alpha > 1) {
            alpha = 1;
        }

        mAlpha = alpha;
    }

    @Override
    public void updateParameter(String parameter, Object value) {
        // A null name or value returns early, and unknown names do nothing. A ClassCastException
        // raised while parsing is logged and the previous alpha is kept.
        try {
            if (parameter == null || value == null) {
                return;
            }

            if (PARAM_ALPHA.equals(parameter)) {
                setAlpha(parseFloat(value));
            }
        } catch (ClassCastException e) {
            L.e(e);
        }
    }

    @Override
    public String[] getShader() {
        return FilterAssetManager.getInstance().getShader(MODULE);
    }

    @Override
    protected GLTextureRenderer createRenderer(final GLProgram program) {
        // The uniform location is looked up once per program, while the anonymous renderer reads
        // the filter's current field at each draw.
        final int locAlpha = program.uniformLocation(UNIFORM_ALPHA);

        return new GLTextureRenderer(program) {
            @Override
            protected void onBeforeDraw(Map<String, GLTexture> inputs) {
                GLES20.glUniform1f(locAlpha, mAlpha);
            }
        };
    }
}
