/*
 * Stand-in for the device's EGL (the host renders nothing). It keeps the bookkeeping EGL itself
 * keeps: one default display, one RGBA 8888 configuration for OpenGL ES 2.0, the contexts and
 * surfaces made and not yet destroyed, what each thread has current, and each thread's last
 * error. Nothing is drawn, so swapping only checks the surface.
 *
 * Robolectric loads javax.* outside its sandbox, so this class names no android.* type: any
 * non-null object is taken as a native window.
 */
package javax.microedition.khronos.egl;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

class HostEGL10 implements EGL10 {
    private static final int EGL_OPENGL_ES2_BIT = 0x04;

    private final EGLDisplay mDisplay = new EGLDisplay();
    private final EGLConfig mConfig = new EGLConfig();
    private final Map<Integer, Integer> mConfigAttributes = new HashMap<>();
    private boolean mInitialized;

    /**
     * Contexts and surfaces made and not yet destroyed. A destroyed one that is still current
     * stays current on its thread until that thread makes something else current, as in EGL.
     */
    private final Set<Object> mLive =
            Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

    /**
     * The thread each current context and surface is current on. One that is current on another
     * live thread can't be made current (EGL_BAD_ACCESS).
     */
    private final Map<Object, Thread> mBound = new IdentityHashMap<>();

    private final ThreadLocal<Current> mCurrent = new ThreadLocal<Current>() {
        @Override
        protected Current initialValue() {
            return new Current();
        }
    };

    private final ThreadLocal<Integer> mError = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return EGL_SUCCESS;
        }
    };

    private static class Current {
        EGLDisplay display = EGL_NO_DISPLAY;
        EGLContext context = EGL_NO_CONTEXT;
        EGLSurface draw = EGL_NO_SURFACE;
        EGLSurface read = EGL_NO_SURFACE;
    }

    HostEGL10() {
        mConfigAttributes.put(EGL_RED_SIZE, 8);
        mConfigAttributes.put(EGL_GREEN_SIZE, 8);
        mConfigAttributes.put(EGL_BLUE_SIZE, 8);
        mConfigAttributes.put(EGL_ALPHA_SIZE, 8);
        mConfigAttributes.put(EGL_DEPTH_SIZE, 0);
        mConfigAttributes.put(EGL_STENCIL_SIZE, 0);
        mConfigAttributes.put(EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT);
    }

    /**
     * Every call leaves its own outcome as the thread's error, EGL_SUCCESS when it worked.
     */
    private boolean succeed() {
        mError.set(EGL_SUCCESS);
        return true;
    }

    private boolean fail(int error) {
        mError.set(error);
        return false;
    }

    private boolean checkDisplay(EGLDisplay display) {
        if (display != mDisplay) {
            return fail(EGL_BAD_DISPLAY);
        }
        if (!mInitialized) {
            return fail(EGL_NOT_INITIALIZED);
        }
        return succeed();
    }

    private boolean checkDisplayAndConfig(EGLDisplay display, EGLConfig config) {
        if (!checkDisplay(display)) {
            return false;
        }
        return config == mConfig ? succeed() : fail(EGL_BAD_CONFIG);
    }

    private boolean isBoundElsewhere(Object object) {
        Thread thread = mBound.get(object);
        return thread != null && thread != Thread.currentThread() && thread.isAlive();
    }

    @Override
    public synchronized EGLDisplay eglGetDisplay(Object native_display) {
        succeed();
        return native_display == EGL_DEFAULT_DISPLAY ? mDisplay : EGL_NO_DISPLAY;
    }

    @Override
    public synchronized boolean eglInitialize(EGLDisplay display, int[] major_minor) {
        if (display != mDisplay) {
            return fail(EGL_BAD_DISPLAY);
        }
        mInitialized = true;
        if (major_minor != null) {
            major_minor[0] = 1;
            major_minor[1] = 4;
        }
        return succeed();
    }

    /**
     * The one configuration is offered for every request. With configs null only the count is
     * written.
     */
    @Override
    public synchronized boolean eglChooseConfig(EGLDisplay display, int[] attrib_list,
            EGLConfig[] configs, int config_size, int[] num_config) {
        if (!checkDisplay(display)) {
            return false;
        }
        if (num_config == null) {
            return fail(EGL_BAD_PARAMETER);
        }
        if (configs == null) {
            num_config[0] = 1;
        } else {
            num_config[0] = Math.min(config_size, 1);
            if (num_config[0] == 1) {
                configs[0] = mConfig;
            }
        }
        return succeed();
    }

    @Override
    public synchronized boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config,
            int attribute, int[] value) {
        if (!checkDisplayAndConfig(display, config)) {
            return false;
        }
        Integer attributeValue = mConfigAttributes.get(attribute);
        if (attributeValue == null) {
            return fail(EGL_BAD_ATTRIBUTE);
        }
        value[0] = attributeValue;
        return succeed();
    }

    @Override
    public synchronized EGLContext eglCreateContext(EGLDisplay display, EGLConfig config,
            EGLContext share_context, int[] attrib_list) {
        if (!checkDisplayAndConfig(display, config)) {
            return EGL_NO_CONTEXT;
        }
        if (share_context != EGL_NO_CONTEXT && !mLive.contains(share_context)) {
            fail(EGL_BAD_CONTEXT);
            return EGL_NO_CONTEXT;
        }
        EGLContext context = new EGLContext();
        mLive.add(context);
        return context;
    }

    @Override
    public synchronized EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config,
            int[] attrib_list) {
        if (!checkDisplayAndConfig(display, config)) {
            return EGL_NO_SURFACE;
        }
        EGLSurface surface = new EGLSurface();
        mLive.add(surface);
        return surface;
    }

    @Override
    public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config,
            Object native_window, int[] attrib_list) {
        if (!checkDisplayAndConfig(display, config)) {
            return EGL_NO_SURFACE;
        }
        if (native_window == null) {
            fail(EGL_BAD_NATIVE_WINDOW);
            return EGL_NO_SURFACE;
        }
        EGLSurface surface = new EGLSurface();
        mLive.add(surface);
        return surface;
    }

    /**
     * Binds context, draw and read surface to the calling thread, releasing what it had current.
     * EGL_NO_CONTEXT with EGL_NO_SURFACE for both releases only.
     */
    @Override
    public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw,
            EGLSurface read, EGLContext context) {
        if (!checkDisplay(display)) {
            return false;
        }
        Current current = mCurrent.get();
        if (context == EGL_NO_CONTEXT) {
            if (draw != EGL_NO_SURFACE || read != EGL_NO_SURFACE) {
                return fail(EGL_BAD_MATCH);
            }
            unbind(current);
            mCurrent.remove();
            return succeed();
        }
        if (!mLive.contains(context)) {
            return fail(EGL_BAD_CONTEXT);
        }
        if (draw == EGL_NO_SURFACE || read == EGL_NO_SURFACE) {
            return fail(EGL_BAD_MATCH);
        }
        if (!mLive.contains(draw) || !mLive.contains(read)) {
            return fail(EGL_BAD_SURFACE);
        }
        if (isBoundElsewhere(context) || isBoundElsewhere(draw) || isBoundElsewhere(read)) {
            return fail(EGL_BAD_ACCESS);
        }
        unbind(current);
        current.display = display;
        current.context = context;
        current.draw = draw;
        current.read = read;
        Thread thread = Thread.currentThread();
        mBound.put(context, thread);
        mBound.put(draw, thread);
        mBound.put(read, thread);
        return succeed();
    }

    private void unbind(Current current) {
        Thread thread = Thread.currentThread();
        for (Object object : new Object[]{current.context, current.draw, current.read}) {
            if (mBound.get(object) == thread) {
                mBound.remove(object);
            }
        }
    }

    @Override
    public synchronized EGLDisplay eglGetCurrentDisplay() {
        succeed();
        return mCurrent.get().display;
    }

    @Override
    public synchronized EGLContext eglGetCurrentContext() {
        succeed();
        return mCurrent.get().context;
    }

    @Override
    public synchronized EGLSurface eglGetCurrentSurface(int readdraw) {
        if (readdraw == EGL_READ) {
            succeed();
            return mCurrent.get().read;
        }
        if (readdraw == EGL_DRAW) {
            succeed();
            return mCurrent.get().draw;
        }
        fail(EGL_BAD_PARAMETER);
        return EGL_NO_SURFACE;
    }

    @Override
    public synchronized boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        if (!checkDisplay(display)) {
            return false;
        }
        return mLive.contains(surface) ? succeed() : fail(EGL_BAD_SURFACE);
    }

    /**
     * Returns the calling thread's error and resets it to EGL_SUCCESS.
     */
    @Override
    public int eglGetError() {
        int error = mError.get();
        mError.set(EGL_SUCCESS);
        return error;
    }

    @Override
    public synchronized boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        if (!checkDisplay(display)) {
            return false;
        }
        if (!mLive.remove(surface)) {
            return fail(EGL_BAD_SURFACE);
        }
        return succeed();
    }

    @Override
    public synchronized boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        if (!checkDisplay(display)) {
            return false;
        }
        if (!mLive.remove(context)) {
            return fail(EGL_BAD_CONTEXT);
        }
        return succeed();
    }
}
