/*
 * Blends by one alpha value. The alpha is kept clamped to 0..1 by setAlpha or updateParameter, and
 * the renderer writes it to the shader's alpha uniform each time onBeforeDraw runs, so a change
 * made between draws shows on the next draw. The shader source comes from FilterAssetManager under
 * the alphablend module.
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

public class AlphaBlendFilter extends Filter {
    public static final String MODULE = "alphablend";

    public static final String PARAM_ALPHA = "alpha";

    public static final String UNIFORM_ALPHA = "alpha";
    public static final String UNIFORM_TEX_BLEND = "texBlend";

    private float mAlpha = 1f;

    /**
     * Constructor
     */
    public AlphaBlendFilter(GLContext glContext) {
        super(glContext, MODULE);
    }

    /**
     * 투명도을 설정한다.
     * @param alpha 0 ~ 1 범위의 투명도 (범위를 벗어나면 잘린다)
     */
    public void setAlpha(float alpha) {
        // Clamping keeps the uniform inside 0..1; for example 1.5 becomes 1.0 and -0.2 becomes
        // 0.0.
        if (alpha > 1.0f)
            alpha = 1.0f;
        else if (alpha < 0.0f)
            alpha = 0.0f;

        mAlpha = alpha;
    }

    /**
     * 투명도를 반환한다.
     */
    public float getAlpha() {
        return mAlpha;
    }

    public void updateParameter(String param, Object value) {
        // Other parameter names and null values are ignored, and the current alpha stays
        // unchanged.
        if (PARAM_ALPHA.equals(param) && value != null) {
            setAlpha(parseFloat(value));
        }
    }

    public String[] getShader() {
        return FilterAssetManager.getInstance().getShader(MODULE);
    }

    protected GLTextureRenderer createRenderer(GLProgram glProgram) {
        // The location is resolved once, when the renderer is built; the anonymous renderer reads
        // mAlpha at draw time, not at creation.
        final int locAlpha = glProgram.uniformLocation(UNIFORM_ALPHA);
        return new GLTextureRenderer(glProgram) {
            protected void onBeforeDraw(Map<String, GLTexture> inputTextures) {
                GLES20.glUniform1f(locAlpha, mAlpha);
            }
        };
    }
}
