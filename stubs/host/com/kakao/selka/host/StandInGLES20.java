/*
 * Stand-in for the device's OpenGL ES 2.0 driver strings (the host renders nothing). Under
 * Robolectric every GLES20 native returns 0/null; GLThread splits the extension string and dies on
 * null. This shadow answers glGetString and keeps Robolectric's own ShadowGLES20 (names from
 * glGen*, glCreate*, successful compile and link status) by extending it. Registered in
 * src/test/resources/robolectric.properties.
 */
package com.kakao.selka.host;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class StandInGLES20 extends ShadowGLES20 {
    private static final String DESCRIPTION = "OpenGL ES 2.0 (stand-in)";

    /**
     * No extensions are claimed. A name glGetString does not know gives null, as GL does.
     */
    @Implementation
    protected static String glGetString(int name) {
        switch (name) {
            case GLES20.GL_VENDOR:
            case GLES20.GL_RENDERER:
            case GLES20.GL_VERSION:
                return DESCRIPTION;
            case GLES20.GL_EXTENSIONS:
                return "";
            default:
                return null;
        }
    }
}
