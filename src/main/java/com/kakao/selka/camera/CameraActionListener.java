/*
 * Callbacks that CameraModule uses to report preparation, started preview, preview frames, focus
 * results, saved pictures and readiness to capture.
 */
package com.kakao.selka.camera;

import android.hardware.Camera;
import android.location.Location;
import android.net.Uri;

public interface CameraActionListener {
    /**
     * CameraModule passes the preview size, the display orientation, the time in epoch
     * milliseconds, and a location that may be null.
     */
    void onCaptureReady(final int width, final int height, final int orientation,
                        final long captureDate, final Location location);

    void onCameraPrepared(final CameraSettings settings);

    void onPictureSaved(final Uri uri);

    void onPreviewFrame(final byte[] data, final Camera camera);

    void onPreviewStarted();

    void onAutoFocus(final boolean completed, final Camera camera);
}
