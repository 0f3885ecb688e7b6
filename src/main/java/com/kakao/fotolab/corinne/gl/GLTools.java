/*
 * Reads the GL error state once and reports whether it held an error, logging the optional context
 * string and the code in hex. Only the three-argument form can throw, and the shorter overloads
 * always pass false.
 */
package com.kakao.fotolab.corinne.gl;

import android.opengl.GLES20;

import com.kakao.fotolab.corinne.utils.L;

/**
 * GL tools which can replace checkGlError(String op). It handles error by itself and returns boolean.
 *
 */
public class GLTools {
    public static boolean checkGLError(){
        return checkGLError(false, null);
    }

    public static boolean checkGLError(String debug_string){
        return checkGLError(false, debug_string);
    }

    public static boolean checkGLError(boolean throw_exception_for_fatal_error, String debug_string){
        boolean error_exist = false;
        // glGetError returns and clears one error flag per call, so any further flags stay pending
        // for the next check.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            error_exist = true;
            if(debug_string != null) {
                L.e("GL error: %s", debug_string);
            }
            L.e("GL error = 0x" + Integer.toHexString(error));
            if(throw_exception_for_fatal_error){
                // Thrown only after both log lines are written, so the details appear in the log
                // before the exception.
                throw new RuntimeException("GL Runtime error, check logs");
            }
        }
        return error_exist;
    }
}
