/*
 * Holds the settings for a vignette pass and pushes them to the shader just before each draw. The
 * alpha and the lookup bitmap can be set at any time through the setters or through string-keyed
 * updates. These setters only store values; no GL call happens there. The lookup texture is built
 * lazily inside the renderer's pre-draw hook, so it is always created on the drawing path. It is
 * bound to the texture unit just past the filter's inputs.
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
 * Vignette filter.
 */
public class VignetteFilter extends Filter {

    /** Module name of this filter. */
    public static final String MODULE = "vignette";

    /** Parameter key of alpha. */
    public static final String PARAM_ALPHA = "alpha";

    /** Parameter key of vignette lookup table. */
    public static final String PARAM_VIGNETTE = "lookup";

    private static final String UNIFORM_ALPHA = "alpha";
    private static final String UNIFORM_VIGNETTE = "lookup";

    /**
     * Blend strength. It stays within 0 to 1 when changed through setAlpha, starts at 1 via init,
     * and is uploaded to the shader on every draw.
     */
    private float mAlpha;

    private GLTexture mVignetteTexture;
    private Bitmap mVignetteBitmap;
    /**
     * Set when a different bitmap is assigned and cleared once the texture has been rebuilt in
     * onBeforeDraw, so each new bitmap is uploaded once.
     */
    private boolean mVignetteBitmapChanged;

    public VignetteFilter(final GLContext glContext) {
        super(glContext, MODULE);
        init();
    }

    protected VignetteFilter(final GLContext glContext, final String module) {
        super(glContext, module);
        init();
    }

    /**
     * Shared by both constructors, so subclasses built through the protected constructor get the
     * same defaults.
     */
    private void init() {
        mAlpha = 1.0F;
        mVignetteBitmapChanged = false;
    }

    /**
     * Get alpha value.
     * The alpha value ranges from 0 to 1.
     *
     * @return alpha value
     * @see #setAlpha(float)
     */
    public float getAlpha() {
        return mAlpha;
    }

    /**
     * Set alpha value.
     * The alpha value is clamped to the range 0 to 1.
     *
     * @param alpha alpha value
     * @see #getAlpha()
     */
    public void setAlpha(final float alpha) {
        // For example, 1.5 becomes 1 and -0.2 becomes 0. NaN fails both comparisons and is stored
        // unchanged.
        float fAlpha = alpha;
        if (fAlpha < 0.f) {
            fAlpha = 0.f;
        } else if (fAlpha > 1.f) {
            fAlpha = 1.f;
        }

        mAlpha = fAlpha;
    }

    /**
     * Set vignette bitmap. The texture is updated on the next draw.
     *
     * @param bitmap vignette bitmap
     */
    public void setVignetteBitmap(final Bitmap bitmap) {
        // The check compares references, so passing the same Bitmap object again does not mark it
        // changed, even if its pixels were edited.
        if(mVignetteBitmap != bitmap) {
            mVignetteBitmap = bitmap;
            mVignetteBitmapChanged = true;
        }
    }

    @Override
    public String[] getShader() {
        return FilterAssetManager.getInstance().getShader(VignetteFilter.MODULE);
    }

    @Override
    protected GLTextureRenderer createRenderer(final GLProgram program) {
        // Uniform locations are looked up once per program and captured by the renderer below.
        final int locAlpha = program.uniformLocation(UNIFORM_ALPHA);
        final int locVignette = program.uniformLocation(UNIFORM_VIGNETTE);

        return new GLTextureRenderer(program) {

            @Override
            protected void onBeforeDraw(final Map<String, GLTexture> inputs) {
                GLES20.glUniform1f(locAlpha, mAlpha);

                // The lookup texture takes the unit index equal to the number of inputs. With one
                // input it uses TEXTURE_IDS[1], and the sampler uniform is set to 1.
                final int vtValue = inputs.size();
                GLES20.glActiveTexture(TEXTURE_IDS[vtValue]);
                // The texture is created or updated here, on the draw path, rather than in
                // setVignetteBitmap.
                if(mVignetteBitmapChanged) {
                    mVignetteTexture = updateOrCreateTexture(mVignetteTexture, mVignetteBitmap);
                    mVignetteBitmapChanged = false;
                }

                // Until a bitmap has been uploaded, no texture is bound and the sampler uniform is
                // left as it was.
                if (mVignetteTexture != null) {
                    GLES20.glBindTexture(mVignetteTexture.getTarget(), mVignetteTexture.getName());
                    GLES20.glUniform1i(locVignette, vtValue);
                }
            }

        };
    }

    @Override
    public void updateParameter(final String key, final Object data) {
        // A null key or null data is ignored, and the current settings stay as they are.
        if (key == null || data == null) {
            return;
        }

        // If a parse helper throws ClassCastException, it is logged and the parameter is left
        // unchanged.
        try {
            if (PARAM_ALPHA.equals(key)) {
                setAlpha(parseFloat(data));
            } else if (PARAM_VIGNETTE.equals(key)) {
                Bitmap newBitmap = parseBitmap(data);
                // A null parse result keeps the bitmap already set.
                if (newBitmap != null) {
                    setVignetteBitmap(newBitmap);
                }
            }
        } catch (ClassCastException ce) {
            L.e(ce);
        }
    }

    @Override
    public void release() {
        super.release();

        // The lookup texture exists only after a draw has uploaded a bitmap, hence the null check.
        if (mVignetteTexture != null) {
            mVignetteTexture.delete();
        }
    }

}
