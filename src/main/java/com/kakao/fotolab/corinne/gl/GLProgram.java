/*
 * Compiles a vertex and a fragment shader from source, links them into a GL program and caches
 * uniform and attribute locations by name. The constructor does all the GL work. On any compile or
 * link failure it logs the GL info log, deletes what it created and throws
 * IllegalArgumentException, so a constructed object holds a linked program until delete. BASIC_VSH
 * and BASIC_FSH declare a_position, a_texCoord, u_mvpMatrix and texOrigin, the names GLRenderer
 * looks up. Every call needs a current GL context on the calling thread.
 */
package com.kakao.fotolab.corinne.gl;

import android.opengl.GLES20;

import com.kakao.fotolab.corinne.utils.L;

import java.util.HashMap;

public class GLProgram {
    /**
     * Moves the quad's position through u_mvpMatrix and passes the texture coordinate unchanged to
     * the fragment stage.
     */
    public static final String BASIC_VSH = ""
            + "attribute vec4 a_position;                 \n"
            + "attribute vec2 a_texCoord;                 \n"
            + "varying vec2 v_texCoord;                   \n"
            + "uniform mat4 u_mvpMatrix;                  \n"
            + "void main()                                \n"
            + "{                                          \n"
            + "   gl_Position = u_mvpMatrix * a_position; \n"
            + "   v_texCoord = a_texCoord;                \n"
            + "}                                          \n";

    /**
     * Samples texOrigin at the interpolated coordinate and outputs the color as is.
     */
    public static final String BASIC_FSH = ""
            + "precision highp float;                               \n"
            + "uniform sampler2D texOrigin;                         \n"
            + "varying vec2 v_texCoord;                             \n"
            + "void main() {                                        \n"
            + "   vec4 colorRgba = texture2D(texOrigin, v_texCoord);\n"
            + "   gl_FragColor = colorRgba;                         \n"
            + "}                                                    \n";


    /**
     * -1 marks no program, both before a successful link and after delete.
     */
    private int mProgram = -1;

    /**
     * These caches spare a glGet*Location query on every frame; only found locations are stored,
     * never -1.
     */
    private HashMap<String, Integer> mUniformLocationCache = new HashMap<>();
    private HashMap<String, Integer> mAttribLocationCache = new HashMap<>();

    public GLProgram(String vs_src, String fs_src) {
        int vs = compileShader(GLES20.GL_VERTEX_SHADER, vs_src);
        if (vs == -1) throw new IllegalArgumentException("Invalid vertex shader");
        int fs = compileShader(GLES20.GL_FRAGMENT_SHADER, fs_src);
        if (fs == -1) {
            GLES20.glDeleteShader(vs);
            throw new IllegalArgumentException("Invalid fragment shader");
        }

        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, vs);
        GLES20.glAttachShader(mProgram, fs);
        GLES20.glLinkProgram(mProgram);

        // Deleting the shaders right after linking only flags them: GL frees them once they are
        // detached, which happens when the program is deleted, so the linked program keeps
        // working.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);

        int[] status = new int[1];
        GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, status, 0);
        // The shaders are already flagged for deletion here, so deleting the program releases
        // everything this constructor created.
        if (status[0] == GLES20.GL_FALSE) {
            L.e(GLES20.glGetProgramInfoLog(mProgram));
            GLES20.glDeleteProgram(mProgram);
            mProgram = -1;
            throw new IllegalArgumentException("Invalid fragment shader");
        }
    }

    public int getProgram() {
        return mProgram;
    }

    /**
     * Returns the shader handle. If compilation fails, it logs the compile log, deletes the shader
     * and returns -1.
     */
    private int compileShader(final int type, final String source) {
        final int[] status = new int[1];

        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);

        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == GLES20.GL_FALSE) {
            L.e(GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = -1;
        }

        return shader;
    }

    /**
     * A name that is not an active uniform, including one the GLSL compiler dropped because it is
     * unused, makes GL return -1. That case becomes an IllegalArgumentException and is not cached.
     */
    public int uniformLocation(String uniformName) {
        int location;
        Integer cachedLocation = mUniformLocationCache.get(uniformName);
        if (cachedLocation != null) {
            location = cachedLocation;
        } else {
            location = GLES20.glGetUniformLocation(mProgram, uniformName);
            if (location == -1) throw new IllegalArgumentException("uniform not found - " + uniformName);
            mUniformLocationCache.put(uniformName, location);
        }
        return location;
    }

    /**
     * Uses the same lookup and caching rule as uniformLocation, for vertex attributes.
     */
    public int attribLocation(String attribName) {
        int location;
        Integer cachedLocation = mAttribLocationCache.get(attribName);
        if (cachedLocation != null) {
            location = cachedLocation;
        } else {
            location = GLES20.glGetAttribLocation(mProgram, attribName);
            if (location == -1) throw new IllegalArgumentException("attribute not found - " + attribName);
            mAttribLocationCache.put(attribName, location);
        }
        return location;
    }

    /**
     * A second call does nothing, because the handle is already -1.
     */
    public void delete() {
        if (mProgram != -1) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = -1;
        }
    }
}
