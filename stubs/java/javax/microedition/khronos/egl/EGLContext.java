/*
 * Stand-in for the device's EGL (the host renders nothing). On a phone this class hands out the
 * native EGL implementation; here getEGL() gives HostEGL10, which keeps EGL's bookkeeping in Java.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * A rendering context handle made by eglCreateContext; equality is identity.
 */
public class EGLContext {
    private static final EGL sEGL = new HostEGL10();

    private final GL mGL = new GL10() {
    };

    EGLContext() {
    }

    public static EGL getEGL() {
        return sEGL;
    }

    /**
     * The GL interface of this context. The host has no GL behind it: callers draw through
     * android.opengl.GLES20 instead.
     */
    public GL getGL() {
        return mGL;
    }
}
