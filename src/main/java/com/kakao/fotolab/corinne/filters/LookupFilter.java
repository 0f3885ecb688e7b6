/*
 * Runs the "lookup" shader with a lookup Bitmap supplied by the caller and a blend intensity in
 * 0..1. setLookupBitmap only records the new bitmap and raises mLookupBitmapChanged. The GL
 * texture is created or updated from that bitmap during the next onBeforeDraw, which also sends
 * the intensity on each draw. Until a bitmap has been set, no lookup texture is bound.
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
 * 사진 이미지에 사용되기 위해 미리 입력된 Lookup 이미지의 색상을 매칭 시킨다.
 * RGB 영역 지정.
 *
 */
public class LookupFilter extends Filter {

    public static final String MODULE = "lookup";

    private static final String UNIFORM_LOOKUP = "lookup";

    private static final String UNIFORM_INTENSITY = "intensity";

    /**
     * 파라미터 키원 : 룩업 비율
     * 입력값 : Float
     * @see LookupFilter#setIntensity(float)
     * @see Filter#updateParameter(String, Object)
     */
    public static final String PARAM_INTENSITY = UNIFORM_INTENSITY;

    /**
     * 파라미터 키원 : 룩업에 사용될 색상 보정값이 기록된 Bitmap
     * 입력값 : Bitmap
     * @see LookupFilter#setLookupBitmap(Bitmap)
     * @see Filter#updateParameter(String, Object)
     */
    public static final String PARAM_LOOKUP = UNIFORM_LOOKUP;

    /**
     * 주입하는 루텍스쳐의 세기, Range value 범위 [0.0f ~ 1.0f]
     */
    private float mIntensity = 1.0f;

    private Bitmap mLookupBitmap;

    /**
     * True when the bitmap reference has changed since the last upload; cleared in onBeforeDraw.
     */
    private boolean mLookupBitmapChanged;

    private GLTexture mLookupTexture;

    public LookupFilter(GLContext threadContex) {
        super(threadContex, MODULE);
    }

    public float getIntensity() {
        return mIntensity;
    }

    public void setIntensity(float value) {
        // Clamped rather than rejected, e.g. 2.0 becomes 1.0 and -1.0 becomes 0.0.
        if(value > 1.0f) {
            value = 1.0f;
        } else if(value < 0.0f){
            value = 0.0f;
        }
        mIntensity = value;
    }

    public Bitmap getLookupBitmap() {
        return mLookupBitmap;
    }

    public void setLookupBitmap(Bitmap lookup) {
        // Compared by reference: passing the same Bitmap again after its pixels change does not
        // trigger a new upload.
        if(mLookupBitmap != lookup) {
            mLookupBitmap = lookup;
            mLookupBitmapChanged = true;
        }
    }

    @Override
    public String[] getShader() {
        return FilterAssetManager.getInstance().getShader(MODULE);
    }

    @Override
    protected GLTextureRenderer createRenderer(GLProgram program) {
        final int locIntensity = program.uniformLocation(UNIFORM_INTENSITY);
        final int locLookup = program.uniformLocation(UNIFORM_LOOKUP);
        return new GLTextureRenderer(program) {
            @Override
            public void onBeforeDraw(final Map<String, GLTexture> inputs) {
                GLES20.glUniform1f(locIntensity, mIntensity);
                // The lookup texture is given the unit after the inputs, e.g. unit 1 when there is
                // one input.
                int textureIndex = inputs.size();
                GLES20.glActiveTexture(TEXTURE_IDS[textureIndex]);
                if(mLookupBitmapChanged) {
                    // updateOrCreateTexture receives the current texture, which is null before the
                    // first upload, and its result replaces the field; the flag is cleared only
                    // afterwards.
                    mLookupTexture = updateOrCreateTexture(mLookupTexture, mLookupBitmap);
                    mLookupBitmapChanged = false;
                }
                // With no texture, nothing is bound and the sampler uniform is left unset.
                if(mLookupTexture != null) {
                    GLES20.glBindTexture(mLookupTexture.getTarget(), mLookupTexture.getName());
                    GLES20.glUniform1i(locLookup, textureIndex);
                }
            }
        };
    }

    @Override
    public void updateParameter(String key, Object value) {
        if (key == null || value == null) {
            return;
        }
        try {
            if(PARAM_INTENSITY.equals(key)) {
                setIntensity(parseFloat(value));
            } else if(PARAM_LOOKUP.equals(key)) {
                // A value that parseBitmap turns into null is ignored, so the current lookup stays
                // in place.
                Bitmap v = parseBitmap(value);
                if (v != null) {
                    setLookupBitmap(v);
                }
            }
        } catch (ClassCastException e) {
            L.e(e);
        }
    }

    @Override
    public void release() {
        super.release();
        if(mLookupTexture != null) {
            mLookupTexture.delete();
        }
    }
}
