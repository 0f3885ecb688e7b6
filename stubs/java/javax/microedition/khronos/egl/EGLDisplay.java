/* Stand-in for the device's EGL (the host renders nothing): a display handle. */
package javax.microedition.khronos.egl;

/**
 * Only the stand-in EGL makes these; equality is identity, and there is one default display.
 */
public class EGLDisplay {
    EGLDisplay() {
    }
}
