/*
 * Stand-in for the device's EGL (the host renders nothing): the EGL 1.0 calls and constants the
 * app uses, with the values of the EGL standard.
 */
package javax.microedition.khronos.egl;

/**
 * Declares only part of Android's EGL10 interface: calls such as eglTerminate, eglGetConfigs,
 * eglQuerySurface and eglQueryString, and constants such as EGL_SAMPLES, are absent, so code that
 * uses them does not compile against this stub.
 */
public interface EGL10 extends EGL {
    int EGL_SUCCESS = 0x3000;
    int EGL_NOT_INITIALIZED = 0x3001;
    int EGL_BAD_ACCESS = 0x3002;
    int EGL_BAD_ATTRIBUTE = 0x3004;
    int EGL_BAD_CONFIG = 0x3005;
    int EGL_BAD_CONTEXT = 0x3006;
    int EGL_BAD_DISPLAY = 0x3008;
    int EGL_BAD_MATCH = 0x3009;
    int EGL_BAD_NATIVE_WINDOW = 0x300B;
    int EGL_BAD_PARAMETER = 0x300C;
    int EGL_BAD_SURFACE = 0x300D;

    int EGL_ALPHA_SIZE = 0x3021;
    int EGL_BLUE_SIZE = 0x3022;
    int EGL_GREEN_SIZE = 0x3023;
    int EGL_RED_SIZE = 0x3024;
    int EGL_DEPTH_SIZE = 0x3025;
    int EGL_STENCIL_SIZE = 0x3026;
    int EGL_NONE = 0x3038;
    int EGL_RENDERABLE_TYPE = 0x3040;
    int EGL_HEIGHT = 0x3056;
    int EGL_WIDTH = 0x3057;
    int EGL_DRAW = 0x3059;
    int EGL_READ = 0x305A;

    Object EGL_DEFAULT_DISPLAY = null;
    EGLDisplay EGL_NO_DISPLAY = new EGLDisplay();
    EGLContext EGL_NO_CONTEXT = new EGLContext();
    EGLSurface EGL_NO_SURFACE = new EGLSurface();

    EGLDisplay eglGetDisplay(Object native_display);

    boolean eglInitialize(EGLDisplay display, int[] major_minor);

    boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs,
            int config_size, int[] num_config);

    boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value);

    EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context,
            int[] attrib_list);

    EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list);

    EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window,
            int[] attrib_list);

    boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read,
            EGLContext context);

    EGLDisplay eglGetCurrentDisplay();

    EGLContext eglGetCurrentContext();

    EGLSurface eglGetCurrentSurface(int readdraw);

    boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface);

    int eglGetError();

    boolean eglDestroySurface(EGLDisplay display, EGLSurface surface);

    boolean eglDestroyContext(EGLDisplay display, EGLContext context);
}
