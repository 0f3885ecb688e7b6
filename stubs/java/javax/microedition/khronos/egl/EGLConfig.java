/* Stand-in for the device's EGL (the host renders nothing): a frame buffer configuration handle. */
package javax.microedition.khronos.egl;

/**
 * Only the stand-in EGL makes these; equality is identity.
 */
public class EGLConfig {
    EGLConfig() {
    }
}
