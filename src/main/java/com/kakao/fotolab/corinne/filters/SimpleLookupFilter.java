/*
 * Builds a lookup texture from a comma-separated string of 1024 channel values and binds it for
 * the "simplelookup" shader. setLookupData only stores the string and raises a flag; the texture
 * is rebuilt at the next draw through updateOrCreateTexture, which is handed the current texture.
 * If parsing fails, the error is logged and any earlier texture stays in use. If no texture has
 * ever been built, nothing is bound to the lookup sampler. release deletes the texture after the
 * base class releases.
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
import java.util.StringTokenizer;

public class SimpleLookupFilter extends Filter {

    public static final String MODULE = "simplelookup";

    private static final String UNIFORM_LOOKUP = "lookup";

    public static final String PARAM_LOOKUP = UNIFORM_LOOKUP;

    private GLTexture mLookupTexture;

    private String mLookupData;

    /**
     * This flag is set by setLookupData and cleared by the next draw, which rebuilds the texture
     * from mLookupData.
     */
    private boolean mLookupDataChanged;

    public SimpleLookupFilter(GLContext glContext) {
        super(glContext, MODULE);
    }

    public String getLookupData() {
        return mLookupData;
    }

    public void setLookupData(String lookup) {
        // When no data is held yet, the comparison is skipped, so the first call always flags a
        // rebuild. Setting a string equal to the current one leaves the flag alone and avoids a
        // rebuild.
        if (mLookupData == null || !mLookupData.equals(lookup)) {
            mLookupData = lookup;
            mLookupDataChanged = true;
        }
    }

    @Override
    public String[] getShader() {
        return FilterAssetManager.getInstance().getShader(MODULE);
    }

    @Override
    protected GLTextureRenderer createRenderer(GLProgram program) {
        final int locLookup = program.uniformLocation(UNIFORM_LOOKUP);
        return new GLTextureRenderer(program) {
            @Override
            public void onBeforeDraw(Map<String, GLTexture> inputs) {
                // The lookup uses the texture unit indexed by the input count; with one input it
                // uses TEXTURE_IDS[1].
                int index = inputs.size();
                GLES20.glActiveTexture(TEXTURE_IDS[index]);
                if (mLookupDataChanged) {
                    L.d("lookup recreate");
                    // The flag is cleared before parsing, so a malformed string is tried once and
                    // logged, not parsed again on every frame. NumberFormatException is a subclass
                    // of IllegalArgumentException, so a bad number token is caught here as well.
                    mLookupDataChanged = false;
                    try {
                        mLookupTexture = updateOrCreateTexture(mLookupTexture, 256, 1, parseSimpleLookupData(mLookupData));
                    } catch (IllegalArgumentException e) {
                        L.e(e);
                    }
                }

                // The texture stays null if the first parse failed, and then no texture is bound
                // for the lookup sampler.
                if (mLookupTexture != null) {
                    GLES20.glBindTexture(mLookupTexture.getTarget(), mLookupTexture.getName());
                    GLES20.glUniform1i(locLookup, index);
                }
            }
        };
    }

    @Override
    public void updateParameter(String parameter, Object value) {
        try {
            if (parameter == null || value == null) {
                return;
            }

            if (UNIFORM_LOOKUP.equals(parameter)) {
                // Only String values are accepted; values of any other type are ignored without a
                // log.
                if (value instanceof String) {
                    setLookupData((String) value);
                }
            }
        } catch (ClassCastException e) {
            L.e(e);
        }
    }

    @Override
    public void release() {
        super.release();

        if (mLookupTexture != null) {
            mLookupTexture.delete();
        }
    }

    // Expects 256 comma-separated RGBA quadruples, packed as ABGR ints.
    private int[] parseSimpleLookupData(String value) {
        // Output has one packed int per entry, 256 in total, so four tokens make one entry.
        int[] result = new int[256];
        StringTokenizer dataToken = new StringTokenizer(value, ",");
        // Exactly 1024 tokens are required. StringTokenizer merges consecutive commas, so "1,,2"
        // counts as two tokens, not three.
        if (dataToken.countTokens() != 1024) {
            throw new IllegalArgumentException("Invalid simple lookup string: " + value);
        }

        for (int i = 0; i < 256; i++) {
            int r = Integer.parseInt(dataToken.nextToken());
            int g = Integer.parseInt(dataToken.nextToken());
            int b = Integer.parseInt(dataToken.nextToken());
            int a = Integer.parseInt(dataToken.nextToken());
            // Worked example: tokens 10,20,30,255 give 0xFF1E140A, with alpha in the top byte and
            // red in the low byte. Each channel must be in 0..255 to stay in its own byte, because
            // values are shifted without masking.
            result[i] = a << 24 | b << 16 | g << 8 | r;
        }

        return result;
    }

}
