/*
 * Stand-in for the device's GL (the host renders nothing). The app only keeps the object that
 * EGLContext.getGL() returns and calls nothing on it.
 */
package javax.microedition.khronos.opengles;

public interface GL10 extends GL {
}
