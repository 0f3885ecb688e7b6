/* Stand-in for the device's GL (the host renders nothing): the type EGLContext.getGL() returns. */
package javax.microedition.khronos.opengles;

public interface GL {
}
