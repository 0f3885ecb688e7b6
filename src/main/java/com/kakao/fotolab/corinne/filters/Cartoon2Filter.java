/*
 * Gives the cartoon2 module's shader the pixel size of the texOrigin input. On each draw, the
 * renderer reads that texture's width and height and writes them as integer uniforms. The filter
 * has no parameters of its own, so nothing else changes between draws.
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

public class Cartoon2Filter extends Filter {
    public static final String MODULE = "cartoon2";

    /**
     * Constructor
     */
    public Cartoon2Filter(GLContext glContext) {
        super(glContext, MODULE);
    }

    public String[] getShader() {
        return FilterAssetManager.getInstance().getShader(MODULE);
    }

    protected GLTextureRenderer createRenderer(GLProgram glProgram) {
        // Both locations are resolved once, when the renderer is created, and captured for the
        // draw hook.
        final int locWidth = glProgram.uniformLocation("width");
        final int locHeight = glProgram.uniformLocation("height");
        return new GLTextureRenderer(glProgram) {
            protected void onBeforeDraw(Map<String, GLTexture> textures) {
                // The input map must contain a texOrigin entry; its dimensions, not any output
                // size, become width and height.
                GLTexture texture = textures.get("texOrigin");
                GLES20.glUniform1i(locWidth, texture.getWidth());
                GLES20.glUniform1i(locHeight, texture.getHeight());
            }
        };
    }
}
