/*
 * Renders the "rgb3d" shader with a single offset uniform. The offset defaults to 0.01 and is held
 * within 0.01..0.03, whether it comes from setOffset or from the "offset" parameter. The renderer
 * sends the current value on every draw.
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

public class RGB3DFilter extends Filter {

    public static final String MODULE = "rgb3d";

    public static final String PARAM_OFFSET = "offset";

    public static final String UNIFORM_OFFSET = "offset";

    private float mOffset;

    public RGB3DFilter(GLContext glContext) {
        super(glContext, MODULE);

        mOffset = .01f;
    }

    public float getOffset() {
        return mOffset;
    }

    public void setOffset(float offset) {
        // Input is clamped into 0.01..0.03: 0.05 becomes 0.03, 0 becomes 0.01, and 0.02 is kept.
        // NaN fails both comparisons and is stored unchanged.
        if (offset > 0.03f) {
            offset = 0.03f;
        } else if (offset < 0.01f) {
            offset = 0.01f;
        }

        mOffset = offset;
    }

    @Override
    public String[] getShader() {
        return FilterAssetManager.getInstance().getShader(MODULE);
    }

    @Override
    protected GLTextureRenderer createRenderer(GLProgram program) {
        // The location is resolved once, when the renderer is created for this program.
        final int locOffset = program.uniformLocation(UNIFORM_OFFSET);

        return new GLTextureRenderer(program) {
            @Override
            protected void onBeforeDraw(Map<String, GLTexture> inputs) {
                // The field is read at draw time, so setOffset between frames applies to the next
                // draw.
                GLES20.glUniform1f(locOffset, mOffset);
            }
        };
    }

    @Override
    public void updateParameter(String parameter, Object value) {
        // A null name or value is ignored, and so are names other than "offset". A
        // ClassCastException while parsing is logged and the old offset stays.
        try {
            if (parameter == null || value == null) {
                return;
            }

            if (PARAM_OFFSET.equals(parameter)) {
                setOffset(parseFloat(value));
            }
        } catch (ClassCastException e) {
            L.e(e);
        }
    }
}
