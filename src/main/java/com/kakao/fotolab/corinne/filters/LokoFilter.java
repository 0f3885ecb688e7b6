/*
 * Runs the "loko" shader with a lookup image loaded from assets, a fixed array of ten sample
 * offsets and a center point. The center coordinates are clamped to 0..1 by their setters, can
 * also be set through updateParameter under "centerX" and "centerY", and are sent as uniforms on
 * every draw. The lookup texture is created from the "res_loko_lookup" asset bitmap on the first
 * draw and kept until release.
 */
package com.kakao.fotolab.corinne.filters;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.kakao.fotolab.corinne.FilterAssetManager;
import com.kakao.fotolab.corinne.core.Filter;
import com.kakao.fotolab.corinne.gl.GLContext;
import com.kakao.fotolab.corinne.gl.GLProgram;
import com.kakao.fotolab.corinne.gl.GLTexture;
import com.kakao.fotolab.corinne.gl.GLTextureRenderer;
import com.kakao.fotolab.corinne.utils.L;

import java.util.Map;

/**
 * 정적 조도 조절 색상 변화 필터.
 *
 */
public class LokoFilter extends Filter {

    public static final String MODULE = "loko";

    private static final String UNIFORM_SAMPLES = "samples";

    private static final String UNIFORM_TEX_LOOKUP = "lookup";

    public static final String RES_LOKO_LOOKUP = "res_loko_lookup";

    private static final String UNIFORM_CENTERX = "centerX";

    private static final String UNIFORM_CENTERY = "centerY";

    /**
     * 무게 중심의 X좌표 파라미터 키.
     *
     * @see LokoFilter#setCenterX(float)
     */
    public static final String PARAM_CENTERX = "centerX";

    /**
     * 무게 중심의 Y좌표 파라미터 키.
     *
     * @see LokoFilter#setCenterY(float)
     */
    public static final String PARAM_CENTERY = "centerY";

    /**
     * The center defaults to the middle of the normalized 0..1 range on both axes.
     */
    private float mCenterX = 0.5f;

    private float mCenterY = 0.5f;

    /**
     * Ten constant offsets, symmetric around zero, sent unchanged as a float-array uniform on
     * every draw.
     */
    private static final float[] SAMPLES = {
            -0.08f, -0.05f, -0.03f, -0.02f, -0.01f, 0.01f, 0.02f, 0.03f, 0.05f, 0.08f
    };

    private GLTexture mLookupTexture;

    public LokoFilter(GLContext threadContext) {
        super(threadContext, MODULE);
    }

    public float getCenterX() {
        return mCenterX;
    }

    public void setCenterX(float centerX) {
        // Clamped rather than rejected, e.g. 1.3 is stored as 1.0 and -0.4 as 0.0; setCenterY
        // follows the same rule.
        if (centerX < 0.0f) {
            centerX = 0.0f;
        } else if (centerX > 1.0f) {
            centerX = 1.0f;
        }
        mCenterX = centerX;
    }

    public float getCenterY() {
        return mCenterY;
    }

    public void setCenterY(float centerY) {
        if (centerY < 0.0f) {
            centerY = 0.0f;
        } else if (centerY > 1.0f) {
            centerY = 1.0f;
        }
        mCenterY = centerY;
    }

    @Override
    public String[] getShader() {
        return FilterAssetManager.getInstance().getShader(MODULE);
    }

    @Override
    protected GLTextureRenderer createRenderer(GLProgram program) {
        final int locLookup = program.uniformLocation(UNIFORM_TEX_LOOKUP);
        final int locSamples = program.uniformLocation(UNIFORM_SAMPLES);
        final int locCenterX = program.uniformLocation(UNIFORM_CENTERX);
        final int locCenterY = program.uniformLocation(UNIFORM_CENTERY);
        return new GLTextureRenderer(program) {
            @Override
            protected void onBeforeDraw(Map<String, GLTexture> inputs) {
                // The lookup texture goes on the unit just after the input textures, e.g. two
                // inputs put it on TEXTURE_IDS[2], and the sampler uniform is set to 2.
                int textureIndex = inputs.size();
                GLES20.glActiveTexture(TEXTURE_IDS[textureIndex]);
                if(mLookupTexture == null) {
                    // The bitmap is loaded only while no texture exists and is recycled once the
                    // texture has been created from it, so only the texture is kept.
                    Bitmap image = FilterAssetManager.getInstance().getImage(RES_LOKO_LOOKUP);
                    mLookupTexture = GLTexture.create(image);
                    image.recycle();
                }
                GLES20.glBindTexture(mLookupTexture.getTarget(), mLookupTexture.getName());
                GLES20.glUniform1i(locLookup, textureIndex);
                GLES20.glUniform1fv(locSamples, SAMPLES.length, SAMPLES, 0);
                GLES20.glUniform1f(locCenterX, mCenterX);
                GLES20.glUniform1f(locCenterY, mCenterY);
            }
        };
    }

    @Override
    public void updateParameter(String key, Object value) {
        // A null key or value is ignored; both center keys go through parseFloat and the clamping
        // setters.
        if (key == null || value == null) {
            return;
        }
        try {
            if(PARAM_CENTERX.equals(key)) {
                setCenterX(parseFloat(value));
            } else if(PARAM_CENTERY.equals(key)) {
                setCenterY(parseFloat(value));
            }
        } catch (ClassCastException e) {
            L.e(e);
        }
    }

    @Override
    public void release() {
        // Base resources are released first. The field is then nulled, so a later draw would
        // rebuild the texture from the asset instead of binding a deleted one.
        super.release();
        if(mLookupTexture != null) {
            mLookupTexture.delete();
            mLookupTexture = null;
        }
    }
}
