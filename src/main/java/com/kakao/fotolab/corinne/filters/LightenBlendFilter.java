/*
 * Runs the "lightenblend" shader with a single float uniform, u_alpha, taken from mAlpha. The
 * value can be set directly with setAlpha or through updateParameter under the key "alpha". It is
 * read again on each draw, so changes take effect on the next render.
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

public class LightenBlendFilter extends Filter {

    public static final String MODULE = "lightenblend";

    public static final String UNIFORM_ALPHA = "u_alpha";

    public static final String PARAM_ALPHA = "alpha";

    private float mAlpha = 1.0f;

    public LightenBlendFilter(GLContext threadContext) {
        super(threadContext, MODULE);
    }

    public float getAlpha() {
        return mAlpha;
    }

    /**
     * @param alpha 블렌딩 포화도
     *              값의 범위는 default를 1로 한 [0,1]의 값만 가능하다.
     */
    public void setAlpha(float alpha) {
        // Out-of-range values are clamped rather than rejected, e.g. 1.5 becomes 1.0 and -0.2
        // becomes 0.0.
        if(alpha < 0.0f) {
            alpha = 0.0f;
        } else if(alpha > 1.0f){
            alpha = 1.0f;
        }
        mAlpha = alpha;
    }

    @Override
    public void updateParameter(String key, Object value) {
        try {
            if (key == null || value == null) {
                return;
            }
            // Unknown keys are ignored. A ClassCastException raised while converting the value is
            // logged, and mAlpha stays unchanged.
            if(PARAM_ALPHA.equals(key)) {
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
    protected GLTextureRenderer createRenderer(GLProgram program) {
        final int locAlpha = program.uniformLocation(UNIFORM_ALPHA);
        return new GLTextureRenderer(program) {
            @Override
            protected void onBeforeDraw(Map<String, GLTexture> inputs) {
                GLES20.glUniform1f(locAlpha, mAlpha);
            }
        };
    }
}
