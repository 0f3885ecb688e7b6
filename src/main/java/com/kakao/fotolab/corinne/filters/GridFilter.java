/*
 * Runs the "grid" shader and gives it the pixel width and height of the "texOrigin" input as
 * integer uniforms on every draw. The uniform locations are looked up once, when the renderer is
 * created.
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

/**
 * 픽셀 단위로 확대해서 가로와 세로선이 그려져있는 픽셀 그리드를 나타내는 필터이다.
 */
public class GridFilter extends Filter {

    public static final String MODULE = "grid";

    public GridFilter(GLContext threadContext) {
        super(threadContext, MODULE);
    }

    @Override
    public String[] getShader() {
        return FilterAssetManager.getInstance().getShader(MODULE);
    }

    @Override
    protected GLTextureRenderer createRenderer(GLProgram program) {
        final int locWidth = program.uniformLocation("width");
        final int locHeight = program.uniformLocation("height");
        return new GLTextureRenderer(program) {
            @Override
            protected void onBeforeDraw(Map<String, GLTexture> inputs) {
                // Expects the inputs map to hold a "texOrigin" texture. Its size is read again on
                // each draw, so a change in input size is picked up without rebuilding the
                // renderer.
                GLTexture tex = inputs.get("texOrigin");
                GLES20.glUniform1i(locWidth, tex.getWidth());
                GLES20.glUniform1i(locHeight, tex.getHeight());
            }
        };
    }
}
