/*
 * Renders the "OES" shader into a texture the filter owns, passing a 4×4 model-view-projection
 * matrix as a uniform. execute resizes that texture to the size of the "texOrigin" input, points
 * the renderer at it, renders all inputs and returns it. Each call returns the same texture
 * object.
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

public class OESFilter extends Filter {

    public static final String MODULE = "OES";

    /**
     * A column-major 4×4 identity matrix by default; glUniformMatrix4fv reads 16 floats from index
     * 0 without transposing.
     */
    private float[] mMvpMatrix = {1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f,
        0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f,
        0.0f, 0.0f, 0.0f, 1.0f};

    private final GLTexture mOutputTexture;

    public OESFilter(GLContext threadContext) {
        super(threadContext, MODULE);
        // Created at 1×1 in the constructor and resized to the input on each execute.
        mOutputTexture = GLTexture.create(1, 1);
    }

    public void setMVPMatrix(float[] mvpMatrix) {
        // The array is stored as given, not copied, so later changes the caller makes to it show
        // up in the next draw.
        mMvpMatrix = mvpMatrix;
    }

    public float[] getMVPMatrix() {
        return mMvpMatrix;
    }

    @Override
    public String[] getShader() {
        return FilterAssetManager.getInstance().getShader(MODULE);
    }

    @Override
    protected GLTextureRenderer createRenderer(GLProgram program) {
        final int locMvp = program.uniformLocation("u_mvpMatrix");
        return new GLTextureRenderer(program) {
            @Override
            protected void onBeforeDraw(Map<String, GLTexture> inputs) {
                GLES20.glUniformMatrix4fv(locMvp, 1, false, mMvpMatrix, 0);
            }
        };
    }

    @Override
    public GLTexture execute(Map<String, GLTexture> inputs) {
        GLTexture tex = inputs.get("texOrigin");
        // The resize happens before rendering so the output matches the input, e.g. a 1920×1080
        // source gives a 1920×1080 result.
        mOutputTexture.update(tex.getWidth(), tex.getHeight());
        mRenderer.setTexture(mOutputTexture);
        mRenderer.render(inputs);
        return mOutputTexture;
    }

    @Override
    public void release() {
        super.release();
        if(mOutputTexture != null) {
            mOutputTexture.delete();
        }
    }
}
