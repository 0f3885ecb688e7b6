/*
 * Blend filter whose single setting, an alpha clamped to 0 to 1, is uploaded as a float uniform
 * before every draw. The alpha can be set directly or through updateParameter with the alpha key.
 * The shader comes from the asset manager under the softlight module name.
 */
package com.kakao.fotolab.corinne.filters.blend;

import android.opengl.GLES20;

import com.kakao.fotolab.corinne.FilterAssetManager;
import com.kakao.fotolab.corinne.core.Filter;
import com.kakao.fotolab.corinne.gl.GLContext;
import com.kakao.fotolab.corinne.gl.GLProgram;
import com.kakao.fotolab.corinne.gl.GLTexture;
import com.kakao.fotolab.corinne.gl.GLTextureRenderer;

import java.util.Map;

/**
 * u_alpha : alpha of blend, clamped to the range 0 to 1
 */
public class SoftLight extends Filter {
    public static final String MODULE = "softlight";
    public static final String UNIFORM_ALPHA = "u_alpha";
    public static final String PARAM_ALPHA = "alpha";

    /**
     * Starts at Java's default of 0, unlike the vignette filters, which initialise their alpha to
     * 1.
     */
    private float mAlpha;

    public SoftLight(final GLContext glContext) {
        super(glContext, MODULE);
    }

    public void setAlpha(final float alpha) {
        float fAlpha = alpha;
        // For example, 1.2 becomes 1 and -3 becomes 0.
        if (fAlpha > 1) {
            fAlpha = 1;
        } else if (fAlpha < 0) {
            fAlpha = 0;
        }

        mAlpha = fAlpha;
    }

    public float getAlpha() {
        return mAlpha;
    }

    @Override
    public void updateParameter(final String key, final Object data) {
        // Only the alpha key is handled. Other keys, a null key, and null data are ignored.
        if (!PARAM_ALPHA.equals(key) || data == null) {
            return;
        }

        setAlpha(parseFloat(data));
    }

    @Override
    public String[] getShader() {
        return FilterAssetManager.getInstance().getShader(SoftLight.MODULE);
    }

    @Override
    protected GLTextureRenderer createRenderer(final GLProgram program) {
        final int locAlpha = program.uniformLocation(UNIFORM_ALPHA);

        return new GLTextureRenderer(program) {

            @Override
            protected void onBeforeDraw(final Map<String, GLTexture> inputs) {
                // The location is captured once when the renderer is created, while the value is
                // read fresh on each draw.
                GLES20.glUniform1f(locAlpha, mAlpha);
            }

        };
    }

}
