/*
 * Checks the rounding of device orientation to a quarter turn, with a dead zone around the current
 * quarter, and the rotation tagged on JPEGs for back and front cameras.
 */
package com.kakao.selka.camera;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera.CameraInfo;
import android.view.OrientationEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilTest {
    private static final int UNKNOWN = OrientationEventListener.ORIENTATION_UNKNOWN;

    @Test
    public void orientationRoundsToAQuarterOnlyWellPastTheMiddle() {
        // With no previous value, the break is at 45 degrees: 44 rounds to 0 and 46 to 90.
        assertEquals(0, CameraUtil.roundOrientation(44, UNKNOWN));
        assertEquals(90, CameraUtil.roundOrientation(46, UNKNOWN));
        // once at 0, the phone has to turn 50 degrees either way before the quarter changes
        assertEquals(0, CameraUtil.roundOrientation(49, 0));
        assertEquals(90, CameraUtil.roundOrientation(50, 0));
        // 311 is 49 degrees from 0 and stays there, while 310 is 50 degrees away and moves to 270.
        assertEquals(0, CameraUtil.roundOrientation(311, 0));
        assertEquals(270, CameraUtil.roundOrientation(310, 0));
    }

    @Test
    public void jpegRotationAddsTheDeviceTurnForTheBackCameraAndTakesItAwayForTheFront() {
        // Back camera: the sensor angle plus the device turn, modulo 360, so 90+270 wraps to 0.
        assertEquals(90, CameraUtil.getJpegRotation(CameraInfo.CAMERA_FACING_BACK, 90, 0));
        assertEquals(180, CameraUtil.getJpegRotation(CameraInfo.CAMERA_FACING_BACK, 90, 90));
        assertEquals(0, CameraUtil.getJpegRotation(CameraInfo.CAMERA_FACING_BACK, 90, 270));
        // Front camera: the sensor angle minus the device turn, so 270-90 gives 180; an unknown
        // turn leaves the sensor's 270.
        assertEquals(270, CameraUtil.getJpegRotation(CameraInfo.CAMERA_FACING_FRONT, 270, 0));
        assertEquals(180, CameraUtil.getJpegRotation(CameraInfo.CAMERA_FACING_FRONT, 270, 90));
        assertEquals(270, CameraUtil.getJpegRotation(CameraInfo.CAMERA_FACING_FRONT, 270, UNKNOWN));
    }
}
