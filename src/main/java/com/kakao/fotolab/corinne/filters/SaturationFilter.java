/*
 * Renders the "saturation" shader with one float uniform, kept within 0..1 by setSaturation. No
 * value is assigned in the constructor, so the saturation is the field default 0 until it is set.
 * The renderer sends the current value on every draw.
 */
package com.kakao.fotolab.corinne.filters;

import android.opengl.GLES20;

import com.kakao.fotolab.corinne.FilterAssetManager;
import com.kakao.fotolab.corinne.core.Filter;
import com.kakao.fotolab.corinne.gl.GLContext;
import com.kakao.fotolab.corinne.gl.GLProgram;
import com.kakao.fotolab.corinne.gl.GLTexture;
import com.kakao.fotolab.corinne.gl.GLTextureRenderer;

import java.util.Map;

public class SaturationFilter extends Filter {

    public static final String MODULE = "saturation";

    public static final String PARAM_SATURATION = "saturation";

    public static final String UNIFORM_SATURATION = "u_saturation";

    private float mSaturation;

    public SaturationFilter(GLContext glContext) {
        super(glContext, MODULE);
    }

    public void setSaturation(float saturation) {
        // Clamping example: 1.5 becomes 1, -0.2 becomes 0, and 0.6 is kept.
        if (saturation > 1) {
            saturation = 1;
        } else if (saturation < 0) {
            saturation = 0;
        }

        mSaturation = saturation;
    }

    public float getSaturation() {
        return mSaturation;
    }

    @Override
    public void updateParameter(String parameter, Object value) {
        // Only the "saturation" name with a non-null value is handled. There is no catch here, so
        // any exception from parseFloat reaches the caller.
        if (PARAM_SATURATION.equals(parameter) && (value != null)) {
            setSaturation(parseFloat(value));
        }
    }

    @Override
    public String[] getShader() {
        return FilterAssetManager.getInstance().getShader(MODULE);
    }

    @Override
    protected GLTextureRenderer createRenderer(GLProgram program) {
        // The shader uniform is "u_saturation", which differs from the parameter name
        // "saturation".
        final int locSaturation = program.uniformLocation(UNIFORM_SATURATION);
        return new GLTextureRenderer(program) {
            @Override
            protected void onBeforeDraw(Map<String, GLTexture> inputs) {
                // The value is read per draw, so updates apply on the next frame.
                GLES20.glUniform1f(locSaturation, mSaturation);
            }
        };
    }
}
