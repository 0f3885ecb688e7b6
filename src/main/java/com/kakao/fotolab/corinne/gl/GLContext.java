/*
 * Sets up an EGL display, an RGBA8888 ES 2.0 config, a context and a 1x1 pbuffer surface, so GL
 * work can run off-screen without a window. It also owns the program manager and texture pool
 * shared by the filters. Callers make the context current on their thread, using either the
 * pbuffer or a window surface made by createWindowSurface, and draw and swap through this object.
 * The checkEGLError variants read the pending EGL error. They log it, and either return a flag or
 * throw when asked to be fatal. release tears down the pools first, then the surface and context.
 */
package com.kakao.fotolab.corinne.gl;

import android.opengl.GLUtils;

import com.kakao.fotolab.corinne.utils.L;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class GLContext {

    /**
     * These EGL constants are absent from EGL10, so they are declared here: the ES 2.0 renderable
     * bit and the context client-version attribute.
     */
    private static final int EGL_OPENGL_ES2_BIT = 0x04;
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    private EGL10 mEGL;
    private EGLDisplay mEGLDisplay;
    private EGLContext mEGLContext;
    private EGLConfig mEGLConfig;
    private EGLSurface mEGLPbufferSurface;

    private GL10 mGL;
    private GLProgramManager mGLProgramManager;
    private GLTexturePool mGLTexturePool;

    public GLContext() {
        mEGL = (EGL10) EGLContext.getEGL();
        mEGLDisplay = mEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        // checkEGLError(true, ...) throws only if eglGetError reports an error; otherwise
        // construction continues.
        if (mEGLDisplay == EGL10.EGL_NO_DISPLAY) {
            checkEGLError(true, "eglGetDisplay failed");
        }

        // eglInitialize writes the major and minor EGL versions into this two-element array.
        int versions[] = new int[2];
        boolean initResult = mEGL.eglInitialize(mEGLDisplay, versions);

        if (false == initResult) {
            checkEGLError(true, "eglInitialize failed");
        }

        mEGLConfig = chooseEGLConfig();
        if (mEGLConfig == null) {
            throw new RuntimeException("eglConfig not initialized");
        }

        // The attribute list asks for a client version 2 context, which matches the ES2 renderable
        // type used when choosing the config.
        mEGLContext = mEGL.eglCreateContext(mEGLDisplay, mEGLConfig, EGL10.EGL_NO_CONTEXT, new int[]{
                EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});

        checkEGLError(true, "Create EGL context");

        mGL = (GL10) mEGLContext.getGL();

        // A 1x1 pbuffer serves as the default surface for makeCurrent(), letting the context be
        // current without any on-screen window.
        mEGLPbufferSurface = mEGL.eglCreatePbufferSurface(mEGLDisplay, mEGLConfig, new int[]{
                EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE});

        mGLProgramManager = new GLProgramManager();
        mGLTexturePool = new GLTexturePool();
    }

    public GLProgramManager getGLProgramManager() {
        return mGLProgramManager;
    }

    public GLTexturePool getGLTexturePool() {
        return mGLTexturePool;
    }

    private EGLConfig chooseEGLConfig() {
        int[] attributes = {
                EGL10.EGL_DEPTH_SIZE, 0,
                EGL10.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        int[] configNum = new int[1];

        // This first call only counts the matching configs. The array is then sized to that count
        // and filled by the second call.
        mEGL.eglChooseConfig(mEGLDisplay, attributes, null, 0, configNum);
        EGLConfig[] configs = new EGLConfig[configNum[0]];
        mEGL.eglChooseConfig(mEGLDisplay, attributes, configs, configNum[0], configNum);

        listConfig(configs);
        // The first match is used. Null here makes the constructor throw.
        return configs.length > 0 ? configs[0] : null;
    }

    private void listConfig(EGLConfig[] configs) {
        L.d("Config List {");
        for (EGLConfig config : configs) {
            int d = getConfigAttrib(config, EGL10.EGL_DEPTH_SIZE);
            int s = getConfigAttrib(config, EGL10.EGL_STENCIL_SIZE);
            int r = getConfigAttrib(config, EGL10.EGL_RED_SIZE);
            int g = getConfigAttrib(config, EGL10.EGL_GREEN_SIZE);
            int b = getConfigAttrib(config, EGL10.EGL_BLUE_SIZE);
            int a = getConfigAttrib(config, EGL10.EGL_ALPHA_SIZE);
            L.d("    <d,s,r,g,b,a> = <" + d + "," + s + "," + r + "," + g + "," + b + "," + a + ">");
        }
        L.d("}");
    }

    private int getConfigAttrib(EGLConfig config, int attribute) {
        int[] value = new int[1];
        // Reports 0 if the attribute query fails.
        return mEGL.eglGetConfigAttrib(mEGLDisplay, config, attribute, value) ? value[0] : 0;
    }

    public void makeCurrent() {
        makeCurrent(mEGLPbufferSurface);
    }

    public void makeCurrent(EGLSurface surface) {
        // eglMakeCurrent is skipped when this display, this context and the given surface are
        // already current. Only the read surface is compared.
        if (!mEGLDisplay.equals(mEGL.eglGetCurrentDisplay())
                || !mEGLContext.equals(mEGL.eglGetCurrentContext())
                || !surface.equals(getCurrentSurface())) {
            if (!mEGL.eglMakeCurrent(mEGLDisplay, surface, surface, mEGLContext)) {
                checkEGLError(true, "eglMakeCurrent failed");
            }
        }
    }

    public EGLSurface getCurrentSurface() {
        return mEGL.eglGetCurrentSurface(EGL10.EGL_READ);
    }

    /**
     * Determine if the supplied surface handle is valid. Returns false when EGL reports
     * EGL_BAD_NATIVE_WINDOW, and throws on any other EGL error.
     */
    private boolean checkSurface(EGLSurface surface) {
        // When surface creation failed, the EGL error decides the result. EGL_BAD_NATIVE_WINDOW
        // returns false, and any other error throws.
        if (surface == null || surface == EGL10.EGL_NO_SURFACE) {
            int error = mEGL.eglGetError();
            if (error == EGL10.EGL_BAD_NATIVE_WINDOW) {
                L.e("createWindowSurface returned EGL_BAD_NATIVE_WINDOW.");
                return false;
            }
            L.e("EGL error: %s", "createWindowSurface failed");
            printEGLErrorLog(error);
            throw new RuntimeException("EGL Runtime error, check logs");
        }

        return true;
    }

    public EGLSurface createWindowSurface(Object window) {
        return createWindowSurface(window, null);
    }

    public EGLSurface createWindowSurface(Object window, int windowAttribs[]) {
        EGLSurface surface;
        try {
            // An exception from eglCreateWindowSurface, such as an unsupported window object, is
            // logged and turned into EGL_NO_SURFACE.
            surface = mEGL.eglCreateWindowSurface(mEGLDisplay, mEGLConfig, window, windowAttribs);
        } catch (Exception e) {
            L.e("createWindowSurface", e);
            return EGL10.EGL_NO_SURFACE;
        }

        if (!checkSurface(surface)) {
            return EGL10.EGL_NO_SURFACE;
        }
        return surface;
    }

    public boolean swapBuffers(EGLSurface surface) {
        if (surface != null) {
            boolean success = mEGL.eglSwapBuffers(mEGLDisplay, surface);
            // A swap counts as successful only if eglSwapBuffers returns true and no EGL error is
            // pending afterwards.
            if (success && (!checkEGLError())) {
                return true;
            }
        }
        return false;
    }

    public boolean checkEGLError() {
        return checkEGLError(null);
    }

    public boolean checkEGLError(String op) {
        return checkEGLError(false, op);
    }

    public boolean checkEGLError(boolean fatal, String op) {
        // eglGetError returns the last error and resets it to EGL_SUCCESS, so each pending error
        // is reported once.
        int error = mEGL.eglGetError();
        boolean errorFound = false;
        if (error != EGL10.EGL_SUCCESS) {
            errorFound = true;
            if (op != null) {
                L.e("EGL error: %s", op);
            }
            printEGLErrorLog(error);
            if (fatal) {
                throw new RuntimeException("EGL Runtime error, check logs");
            }
        }

        return errorFound;
    }

    private void printEGLErrorLog(int error) {
        L.e("EGL error = 0x%s - %s",
                Integer.toHexString(error),
                GLUtils.getEGLErrorString(error)
        );
    }

    public void destroySurface(EGLSurface surface) {
        mEGL.eglDestroySurface(mEGLDisplay, surface);
    }

    public void release() {
        // The program manager and texture pool are released before the context is destroyed, while
        // their GL objects still belong to a live context.
        mGLProgramManager.release();
        mGLTexturePool.destroy();
        if (mEGLContext != null) {
            mEGL.eglDestroySurface(mEGLDisplay, mEGLPbufferSurface);
            mEGL.eglDestroyContext(mEGLDisplay, mEGLContext);
        }
        mEGLPbufferSurface = EGL10.EGL_NO_SURFACE;
        mEGLContext = null;
    }

}
