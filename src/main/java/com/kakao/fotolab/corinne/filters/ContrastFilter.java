/*
 * Adjusts contrast using the contrast module's shader together with a lookup image. setContrast or
 * updateParameter clamps the level, calcUniformContrastValue rescales it to 0..1, and the result
 * is sent as u_contrast on each draw. The lookup image is uploaded as a texture on the first draw
 * and bound to the unit after the input textures. release frees that texture together with the
 * base resources.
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

import java.util.Map;

public class ContrastFilter extends Filter {
    public static final String MODULE = "contrast";

    public static final String RES_CONTRAST_LOOKUP = "res_contrast_lookup";

    public static final int MIN_CONTRAST = -50;
    public static final int MAX_CONTRAST = 100;

    public static final String PARAM_CONTRAST = "contrast";

    private static final String UNIFORM_CONTRAST = "u_contrast";
    private static final String UNIFORM_LOOKUP = "lookup";

    private int mContrast = 0;
    private GLTexture mLookup;

    /**
     * Constructor
     */
    public ContrastFilter(GLContext glContext) {
        super(glContext, MODULE);
    }

    public int getContrast() {
        return mContrast;
    }

    /**
     * 대비를 설정한다.
     *
     * @param contrast MIN_CONTRAST ~ MAX_CONTRAST 범위의 대비 (범위를 벗어나면 잘린다)
     */
    public void setContrast(int contrast) {
        if (contrast < MIN_CONTRAST)
            contrast = MIN_CONTRAST;
        else if (contrast > MAX_CONTRAST)
            contrast = MAX_CONTRAST;

        mContrast = contrast;
    }

    public void updateParameter(String param, Object value) {
        if (PARAM_CONTRAST.equals(param) && value != null) {
            setContrast(parseInt(value));
        }
    }

    @Override
    protected String[] getShader() {
        return FilterAssetManager.getInstance().getShader(MODULE);
    }

    @Override
    protected GLTextureRenderer createRenderer(GLProgram glProgram) {
        final int locLookup = glProgram.uniformLocation(UNIFORM_LOOKUP);
        final int locContrast = glProgram.uniformLocation(UNIFORM_CONTRAST);
        return new GLTextureRenderer(glProgram) {
            @Override
            protected void onBeforeDraw(Map<String, GLTexture> inputTextures) {
                // The lookup takes the first unit past the inputs, so with one input texture it
                // uses slot 1, and the lookup sampler is set to 1.
                int slot = inputTextures.size();
                GLES20.glActiveTexture(TEXTURE_IDS[slot]);

                // The texture is created lazily in the draw hook and reused on later draws; the
                // bitmap is recycled right after GLTexture.create.
                if (mLookup == null) {
                    Bitmap lookup = FilterAssetManager.getInstance().getImage(RES_CONTRAST_LOOKUP);
                    mLookup = GLTexture.create(lookup);
                    lookup.recycle();
                }
                GLES20.glBindTexture(mLookup.getTarget(), mLookup.getName());

                GLES20.glUniform1i(locLookup, slot);
                GLES20.glUniform1f(locContrast, calcUniformContrastValue());
            }
        };
    }

    @Override
    public void release() {
        super.release();
        // Only a lookup created by an earlier draw is deleted; a filter that was never drawn has
        // none.
        if (mLookup != null)
            mLookup.delete();
    }

    private float calcUniformContrastValue() {
        // Maps MIN..MAX linearly onto 0..1: -50 gives 0, 0 gives 50/150 ≈ 0.333, and 100 gives 1.
        return (mContrast - MIN_CONTRAST) / ((float)(MAX_CONTRAST - MIN_CONTRAST));
    }
}
