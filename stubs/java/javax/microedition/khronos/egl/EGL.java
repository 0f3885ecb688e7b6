/* Stand-in for the device's EGL (the host renders nothing): the type EGLContext.getEGL() returns. */
package javax.microedition.khronos.egl;

public interface EGL {
}
