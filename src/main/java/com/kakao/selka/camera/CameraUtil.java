package com.kakao.selka.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.location.Location;
import android.view.OrientationEventListener;
import android.view.Surface;

import com.kakao.selka.util.L;

import java.util.List;

/**
 * Orientation arithmetic and parameter helpers for android.hardware.Camera.
 */
public final class CameraUtil {
    /**
     * Extra degrees past the midpoint between two quadrants before the rounded orientation
     * switches, so a device held near 45 degrees does not flip back and forth.
     */
    private static final int ORIENTATION_HYSTERESIS = 5;

    private CameraUtil() {
    }

    /**
     * Rounds a sensor orientation (0..359) to 0, 90, 180 or 270. The previous result is kept until
     * the reading is at least 50 degrees away from it: with a history of 0, 49 stays 0 and 50
     * gives 90. An unknown history always takes the nearest quadrant.
     */
    public static int roundOrientation(int orientation, int orientationHistory) {
        boolean changeOrientation;
        if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
            changeOrientation = true;
        } else {
            int dist = Math.abs(orientation - orientationHistory);
            dist = Math.min(dist, 360 - dist);
            changeOrientation = (dist >= 45 + ORIENTATION_HYSTERESIS);
        }
        if (changeOrientation) {
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return orientationHistory;
    }

    /**
     * The display's rotation from its natural orientation, in degrees.
     */
    public static int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            case Surface.ROTATION_0:
            default:
                return 0;
        }
    }

    /**
     * Clockwise rotation the JPEG needs to look upright for the given device orientation. The
     * front camera is mirrored, so the device orientation is subtracted: a front camera mounted at
     * 270 held at 90 gives 180, a back camera mounted at 90 held at 90 gives 180. With an unknown
     * device orientation the camera's own mounting orientation is used.
     */
    public static int getJpegRotation(int cameraFacing, int cameraOrientation, int deviceOrientation) {
        if (deviceOrientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return cameraOrientation;
        }
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (cameraOrientation - deviceOrientation + 360) % 360;
        }
        return (cameraOrientation + deviceOrientation) % 360;
    }

    /**
     * Clears any earlier GPS data, then stores the location in the parameters so the camera can
     * write it into the JPEG. A null location, or one at exactly 0,0, leaves only the timestamp.
     */
    public static void setGpsParameters(Camera.Parameters parameters, Location location) {
        parameters.removeGpsData();
        // Seconds since the epoch.
        parameters.setGpsTimestamp(System.currentTimeMillis() / 1000);

        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            boolean hasLatLon = (latitude != 0.0d) || (longitude != 0.0d);

            if (hasLatLon) {
                L.d("CameraUtil:setGpsParameters - %f, %f", latitude, longitude);
                parameters.setGpsLatitude(latitude);
                parameters.setGpsLongitude(longitude);
                parameters.setGpsProcessingMethod(location.getProvider().toUpperCase());
                if (location.hasAltitude()) {
                    parameters.setGpsAltitude(location.getAltitude());
                } else {
                    parameters.setGpsAltitude(0);
                }
                if (location.getTime() != 0) {
                    parameters.setGpsTimestamp(location.getTime() / 1000);
                }
            }
        }
    }

    public static void logCameraInfo(CameraSettings settings) {
        int[] previewSize = settings.getPreviewSize();
        int[] pictureSize = settings.getPictureSize();
        L.d("Camera info: id=%d/%d, facing=%d, orientation=%d, display orientation=%d",
                settings.getCameraId(), settings.getNumberOfCameras(), settings.getCameraFacing(),
                settings.getCameraOrientation(), settings.getDisplayOrientation());
        L.d("Camera info: preview=%dx%d, picture=%dx%d",
                previewSize[0], previewSize[1], pictureSize[0], pictureSize[1]);
        List<String> flashModes = settings.getSupportedFlashModes();
        L.d("Camera info: flash modes=%s", flashModes);
    }

    public static void logParameters(Camera.Parameters parameters) {
        Camera.Size previewSize = parameters.getPreviewSize();
        Camera.Size pictureSize = parameters.getPictureSize();
        L.d("Camera parameters: preview=%dx%d, picture=%dx%d, focus=%s, flash=%s, scene=%s, wb=%s, effect=%s",
                previewSize.width, previewSize.height, pictureSize.width, pictureSize.height,
                parameters.getFocusMode(), parameters.getFlashMode(), parameters.getSceneMode(),
                parameters.getWhiteBalance(), parameters.getColorEffect());
    }
}
