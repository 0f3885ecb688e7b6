/* Stand-in for the device's EGL (the host renders nothing): a window or pbuffer surface handle. */
package javax.microedition.khronos.egl;

/**
 * Only the stand-in EGL makes these; equality is identity. Nothing is ever drawn into one.
 */
public class EGLSurface {
    EGLSurface() {
    }
}
