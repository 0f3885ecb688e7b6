/*
 * Renders the "stretch" shader around a 2D centre sent as the single uniform "u_center". The
 * centre defaults to (0.53, 0.4). Each coordinate is clamped to 0..1, whether it comes through the
 * setters or through the "center_x" and "center_y" parameters. The renderer sends both coordinates
 * on every draw, so changes apply on the next frame.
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

public class StretchFilter extends Filter {

    public static final String MODULE = "stretch";

    public static final String UNIFORM_CENTER = "u_center";

    /**
     * The parameter names are private, so callers must pass the literal strings "center_x" and
     * "center_y".
     */
    private static final String PARAM_CENTER_X = "center_x";

    private static final String PARAM_CENTER_Y = "center_y";

    private float mCenterX;
    private float mCenterY;

    public StretchFilter(GLContext glContext) {
        super(glContext, MODULE);

        mCenterX = 0.53f;
        mCenterY = 0.4f;
    }

    public void setCenterX(float centerX) {
        // Clamping example: 1.2 stores 1, -0.1 stores 0, and 0.7 is kept. NaN fails both checks
        // and is stored.
        if (centerX > 1) {
            mCenterX = 1;
        } else if (centerX < 0) {
            mCenterX = 0;
        } else {
            mCenterX = centerX;
        }
    }

    public void setCenterY(float centerY) {
        if (centerY > 1) {
            mCenterY = 1;
        } else if (centerY < 0) {
            mCenterY = 0;
        } else {
            mCenterY = centerY;
        }
    }

    public float getCenterX() {
        return mCenterX;
    }

    public float getCenterY() {
        return mCenterY;
    }

    @Override
    public void updateParameter(String parameter, Object value) {
        // A null or unknown name is ignored, as is a null value. There is no catch here, so any
        // exception from parseFloat reaches the caller.
        if (PARAM_CENTER_X.equals(parameter)) {
            if (value != null) {
                setCenterX(parseFloat(value));
            }
        } else if (PARAM_CENTER_Y.equals(parameter)) {
            if (value != null) {
                setCenterY(parseFloat(value));
            }
        }
    }

    @Override
    protected String[] getShader() {
        return FilterAssetManager.getInstance().getShader(MODULE);
    }

    @Override
    protected GLTextureRenderer createRenderer(GLProgram program) {
        // The location is looked up once per program; both coordinates share this one vec2
        // uniform.
        final int locCenter = program.uniformLocation(UNIFORM_CENTER);

        return new GLTextureRenderer(program) {
            @Override
            protected void onBeforeDraw(Map<String, GLTexture> inputs) {
                // Both fields are read at draw time, so setting only X or only Y still sends the
                // current pair.
                GLES20.glUniform2f(locCenter, mCenterX, mCenterY);
            }
        };
    }
}
