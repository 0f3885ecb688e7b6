/*
 * Single-parameter filter that stores a lightness value and uploads it as a float uniform before
 * each draw. The value is set either directly through setLightness or through updateParameter with
 * the lightness key, and both paths clamp it to 0 to 1. The shader source comes from the asset
 * manager under this module's name.
 */
package com.kakao.fotolab.corinne.filters.basic;

import android.opengl.GLES20;

import com.kakao.fotolab.corinne.FilterAssetManager;
import com.kakao.fotolab.corinne.core.Filter;
import com.kakao.fotolab.corinne.gl.GLContext;
import com.kakao.fotolab.corinne.gl.GLProgram;
import com.kakao.fotolab.corinne.gl.GLTexture;
import com.kakao.fotolab.corinne.gl.GLTextureRenderer;

import java.util.Map;

/**
 * u_lightness : lightness, clamped to the range 0 to 1
 */
public class Lightness extends Filter {
    public static final String MODULE = "lightness";
    public static final String UNIFORM_LIGHTNESS = "u_lightness";
    public static final String PARAM_LIGHTNESS = "lightness";

    /**
     * Never assigned at construction, so it keeps Java's default of 0 until a value is set.
     */
    private float mLightness;

    public Lightness(final GLContext glContext) {
        super(glContext, MODULE);
    }

    public void setLightness(final float lightness) {
        float fLightness = lightness;
        // For example, 2 becomes 1 and -0.5 becomes 0.
        if (fLightness > 1) {
            fLightness = 1;
        } else if (fLightness < 0) {
            fLightness = 0;
        }

        mLightness = fLightness;
    }

    public float getLightness() {
        return mLightness;
    }

    @Override
    public void updateParameter(final String key, final Object data) {
        // Only the lightness key is accepted. Any other key, a null key, or null data is ignored.
        if (!PARAM_LIGHTNESS.equals(key) || data == null) {
            return;
        }

        setLightness(parseFloat(data));
    }

    @Override
    public String[] getShader() {
        return FilterAssetManager.getInstance().getShader(Lightness.MODULE);
    }

    @Override
    protected GLTextureRenderer createRenderer(final GLProgram program) {
        final int locLightness = program.uniformLocation(UNIFORM_LIGHTNESS);

        return new GLTextureRenderer(program) {

            @Override
            protected void onBeforeDraw(final Map<String, GLTexture> inputs) {
                // The current value is read at draw time, so changes take effect on the next draw.
                GLES20.glUniform1f(locLightness, mLightness);
            }

        };
    }

}
