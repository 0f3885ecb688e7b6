/*
 * Checked exception that wraps an underlying cause, such as a camera open failure.
 */
package com.kakao.selka.camera;

public class CameraException extends Exception {
    public CameraException(final Throwable throwable) {
        super(throwable);
    }
}
