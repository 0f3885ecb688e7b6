/*
 * Renders the "unsharp" shader. Each draw sends the size of the "texOrigin" input as integer width
 * and height uniforms, plus a sharpness value. Sharpness defaults to 0.25 and is clamped to 0..1,
 * whether it is set through setSharpness or through the "sharp" parameter. The renderer reads the
 * field at each draw, so changes take effect on the next frame.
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

public class UnsharpFilter extends Filter {

    public static final String MODULE = "unsharp";

    public static final String UNIFORM_SHARPNESS = "sharp";

    /**
     * The parameter name and the uniform name are the same string, "sharp".
     */
    public static final String PARAM_SHARP = UNIFORM_SHARPNESS;

    private float mSharpness;

    public UnsharpFilter(GLContext glContext) {
        super(glContext, MODULE);

        mSharpness = 0.25f;
    }

    public float getSharpness() {
        return mSharpness;
    }

    public void setSharpness(float sharpness) {
        // Clamping example: -1 becomes 0, 3 becomes 1, and 0.25 is kept. NaN fails both
        // comparisons and is stored unchanged.
        if (sharpness < 0) {
            sharpness = 0;
        } else if (sharpness > 1) {
            sharpness = 1;
        }
        mSharpness = sharpness;
    }

    @Override
    public String[] getShader() {
        return FilterAssetManager.getInstance().getShader(MODULE);
    }

    @Override
    protected GLTextureRenderer createRenderer(GLProgram program) {
        // The uniforms "width" and "height" are looked up by literal name when the renderer is
        // created.
        final int locWidth = program.uniformLocation("width");
        final int locHeight = program.uniformLocation("height");
        final int locSharpness = program.uniformLocation(UNIFORM_SHARPNESS);

        return new GLTextureRenderer(program) {
            @Override
            protected void onBeforeDraw(Map<String, GLTexture> inputs) {
                // An input named "texOrigin" must be present; if it is missing, source is null and
                // the next line throws.
                GLTexture source = inputs.get("texOrigin");
                GLES20.glUniform1i(locWidth, source.getWidth());
                GLES20.glUniform1i(locHeight, source.getHeight());
                GLES20.glUniform1f(locSharpness, mSharpness);
            }
        };
    }

    @Override
    public void updateParameter(String parameter, Object value) {
        // A null name or value is ignored, as are names other than "sharp". A ClassCastException
        // while parsing is logged and the current sharpness is kept.
        try {
            if (parameter == null || value == null) {
                return;
            }

            if (UNIFORM_SHARPNESS.equals(parameter)) {
                setSharpness(parseFloat(value));
            }
        } catch (ClassCastException e) {
            L.e(e);
        }
    }
}
