/*
 * Adjusts brightness by mapping an integer level to a float and passing that float to the shader
 * as u_gamma. setBrightness and updateParameter clamp the level into
 * MIN_BRIGHTNESS..MAX_BRIGHTNESS. Before each draw, the renderer built in createRenderer calls
 * getGamma, which indexes BRIGHTNESS_GAMMA_LOOKUP by the level's offset from MIN_BRIGHTNESS.
 * Because the level is read on every draw, a change takes effect on the next draw without
 * rebuilding the renderer.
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

public class BrightnessFilter extends Filter {
    public static final String MODULE = "brightness";
    /**
     * These two bounds set the accepted level range and, through getGamma, the index range read
     * from the lookup table.
     */
    public static final int MAX_BRIGHTNESS = 150;
    public static final int MIN_BRIGHTNESS = -150;

    /**
     * Indexed by level minus MIN_BRIGHTNESS: level L reads entry L + 150, so the clamped range
     * -150..150 reads indices 0..300.
     */
    private static final float[] BRIGHTNESS_GAMMA_LOOKUP = new float[] {
            0.274204f, 0.274204f, 0.277553f, 0.279024f, 0.279024f,
            0.284258f, 0.286457f, 0.289693f, 0.289693f, 0.289693f,
            0.292831f, 0.292831f, 0.299945f, 0.299945f, 0.299945f,
            0.303219f, 0.309794f, 0.309794f, 0.309794f, 0.313288f,
            0.316861f, 0.317163f, 0.320415f, 0.324153f, 0.324153f,
            0.328088f, 0.332783f, 0.332783f, 0.336591f, 0.340371f,
            0.340371f, 0.344001f, 0.345307f, 0.352488f, 0.352488f,
            0.352488f, 0.361666f, 0.361666f, 0.366302f, 0.372164f,
            0.372164f, 0.376224f, 0.381389f, 0.381389f, 0.388199f,
            0.392773f, 0.398724f, 0.399361f, 0.404530f, 0.412370f,
            0.418233f, 0.426074f, 0.427348f, 0.434025f, 0.435537f,
            0.443259f, 0.443259f, 0.443259f, 0.453922f, 0.453922f,
            0.453922f, 0.460612f, 0.468817f, 0.468817f, 0.474377f,
            0.479379f, 0.479379f, 0.485901f, 0.491151f, 0.491151f,
            0.496762f, 0.501999f, 0.506064f, 0.508897f, 0.512811f,
            0.518663f, 0.525477f, 0.525477f, 0.532472f, 0.536760f,
            0.542879f, 0.542879f, 0.548538f, 0.554622f, 0.554622f,
            0.562738f, 0.562738f, 0.568820f, 0.575697f, 0.581049f,
            0.585472f, 0.590659f, 0.594169f, 0.599872f, 0.601315f,
            0.607895f, 0.614243f, 0.615377f, 0.621111f, 0.628528f,
            0.634108f, 0.635721f, 0.642667f, 0.648923f, 0.655731f,
            0.655731f, 0.663124f, 0.668890f, 0.676584f, 0.677960f,
            0.684457f, 0.692995f, 0.699295f, 0.707709f, 0.707709f,
            0.715815f, 0.722017f, 0.729923f, 0.732060f, 0.745708f,
            0.747381f, 0.754144f, 0.762773f, 0.770413f, 0.779421f,
            0.779421f, 0.788020f, 0.796177f, 0.804504f, 0.813669f,
            0.814995f, 0.824402f, 0.832639f, 0.841043f, 0.849618f,
            0.859108f, 0.867304f, 0.877195f, 0.885742f, 0.888102f,
            0.897669f, 0.907445f, 0.916595f, 0.926789f, 0.936335f,
            0.946976f, 0.956944f, 0.967125f, 0.977525f, 0.988151f,
            0.999010f, 1.010110f, 1.015238f, 1.027759f, 1.034136f,
            1.044942f, 1.057092f, 1.068386f, 1.079923f, 1.090522f,
            1.102546f, 1.114837f, 1.126136f, 1.137666f, 1.140261f,
            1.153413f, 1.164154f, 1.177867f, 1.190486f, 1.201933f,
            1.215077f, 1.227004f, 1.230023f, 1.243792f, 1.256292f,
            1.270659f, 1.283708f, 1.295347f, 1.298712f, 1.310627f,
            1.326271f, 1.340493f, 1.353191f, 1.369874f, 1.369874f,
            1.386974f, 1.398612f, 1.412440f, 1.430626f, 1.443013f,
            1.447189f, 1.461999f, 1.474937f, 1.494780f, 1.494780f,
            1.510585f, 1.524402f, 1.543221f, 1.557644f, 1.562511f,
            1.577298f, 1.589837f, 1.607728f, 1.612915f, 1.628676f,
            1.644748f, 1.652904f, 1.666678f, 1.683513f, 1.700692f,
            1.706496f, 1.721182f, 1.721182f, 1.748263f, 1.760575f,
            1.779371f, 1.801813f, 1.801813f, 1.818193f, 1.841632f,
            1.841632f, 1.862209f, 1.886804f, 1.901152f, 1.901152f,
            1.926794f, 1.949329f, 1.964648f, 1.976296f, 1.992043f,
            2.012084f, 2.012084f, 2.036671f, 2.036671f, 2.083345f,
            2.087694f, 2.109716f, 2.132207f, 2.136763f, 2.159838f,
            2.192994f, 2.202654f, 2.202654f, 2.257347f, 2.257347f,
            2.257347f, 2.304158f, 2.304158f, 2.341931f, 2.347429f,
            2.392355f, 2.392355f, 2.433100f, 2.469146f, 2.506276f,
            2.506276f, 2.544539f, 2.583989f, 2.617810f, 2.659584f,
            2.659584f, 2.688181f, 2.724804f, 2.754829f, 2.785524f,
            2.801129f, 2.832869f, 2.865337f, 2.906984f, 2.906984f,
            2.906984f, 2.941184f, 2.967366f, 3.003010f, 3.003010f,
            3.048787f, 3.086426f, 3.086426f, 3.154579f, 3.154579f,
            3.154579f, 3.154579f, 3.236250f, 3.236250f, 3.236250f,
            3.300334f, 3.333337f, 3.333337f, 3.378381f, 3.412972f,
            3.412972f, 3.412972f, 3.448278f, 3.508773f, 3.521128f,
            3.584230f, 3.584230f, 3.584230f, 3.636364f, 3.636364f,
            3.690036f
    };
    public static final String PARAM_BRIGHTNESS = "brightness";
    private static final String UNIFORM_GAMMA = "u_gamma";

    /**
     * Starts at 0, which getGamma turns into index 150, the middle of the indices that can be
     * read.
     */
    private int mBrightness = 0;

    /**
     * Constructor
     */
    public BrightnessFilter(GLContext glContext) {
        super(glContext, MODULE);
    }

    public int getBrightness() {
        return mBrightness;
    }

    /**
     * 밝기를 설정한다.
     * @param brightness MIN_BRIGHTNESS ~ MAX_BRIGHTNESS 범위의 밝기 (범위를 벗어나면 잘린다)
     */
    public void setBrightness(int brightness) {
        // This clamping keeps getGamma's index in bounds; for example 200 becomes 150 (index 300)
        // and -999 becomes -150 (index 0).
        if (brightness < MIN_BRIGHTNESS )
            brightness = MIN_BRIGHTNESS ;
        else if (brightness > MAX_BRIGHTNESS )
            brightness = MAX_BRIGHTNESS ;

        mBrightness = brightness;
    }

    /**
     * Only the brightness key with a non-null value is handled; parseInt converts the value, and
     * setBrightness then applies the same clamping.
     */
    public void updateParameter(String param, Object value) {
        if (PARAM_BRIGHTNESS.equals(param) && value != null) {
            setBrightness(parseInt(value));
        }
    }

    /**
     * The shader pair for the brightness module comes from the shared FilterAssetManager instance.
     */
    @Override
    protected String[] getShader() {
        return FilterAssetManager.getInstance().getShader(MODULE);
    }

    @Override
    protected GLTextureRenderer createRenderer(GLProgram glProgram) {
        // The location is looked up once, when the renderer is made, and kept in a final local so
        // the draw hook can use it.
        final int locGamma = glProgram.uniformLocation(UNIFORM_GAMMA);
        return new GLTextureRenderer(glProgram) {
            @Override
            protected void onBeforeDraw(Map<String, GLTexture> inputTextures) {
                // getGamma is evaluated on each draw, so the uniform follows the current
                // mBrightness.
                GLES20.glUniform1f(locGamma, getGamma());
            }
        };
    }

    private float getGamma() {
        // Subtracting MIN_BRIGHTNESS turns the signed level into a zero-based index: 0 - (-150) =
        // 150, 150 - (-150) = 300, and -150 - (-150) = 0.
        return BRIGHTNESS_GAMMA_LOOKUP[mBrightness - (MIN_BRIGHTNESS)];
    }
}
