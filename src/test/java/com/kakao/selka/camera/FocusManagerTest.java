package com.kakao.selka.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;

import com.kakao.selka.host.Devices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FocusManagerTest {
    private final List<String> mCalls = new ArrayList<>();
    private final FocusManager mFocus = new FocusManager(new FocusManager.FocusActionListener() {
        @Override
        public void autoFocus() {
            mCalls.add("autoFocus");
        }

        @Override
        public void cancelAutoFocus() {
            mCalls.add("cancelAutoFocus");
        }

        @Override
        public boolean capture() {
            return true;
        }
    }, Looper.getMainLooper());

    /** The parameters of the stand-in phone's camera: 0 at the back (auto focus), 1 in front (fixed). */
    static Camera.Parameters parameters(int cameraId) {
        Devices.install();
        Camera camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        camera.release();
        return parameters;
    }

    @Test
    public void aTapSetsAreasAroundTheSpotInSensorCoordinates() {
        // back camera shown a quarter turned in a 720x1280 frame: a 180 px square in the middle
        mFocus.init(parameters(0), false);
        mFocus.setDisplayOrientation(90);
        mFocus.setPreviewFrameSize(720, 1280);
        mFocus.onSingleTapUp(360, 640);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, mFocus.getFocusMode());
        assertEquals(new Rect(-141, -250, 141, 250), mFocus.getFocusAreas().get(0).rect);
        assertEquals(new Rect(-211, -375, 211, 375), mFocus.getMeteringAreas().get(0).rect);
        // a tap in the corner keeps the square inside the frame: the sensor's bottom left
        mFocus.onSingleTapUp(0, 0);
        assertEquals(new Rect(-1000, 500, -719, 1000), mFocus.getFocusAreas().get(0).rect);
        mFocus.onAutoFocus(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(mFocus.getFocusAreas());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, mFocus.getFocusMode());
        assertEquals(Arrays.asList("autoFocus", "cancelAutoFocus", "autoFocus", "cancelAutoFocus"), mCalls);

        // the fixed-focus front camera is mirrored and only meters
        mFocus.init(parameters(1), true);
        mFocus.onSingleTapUp(0, 0);
        assertNull(mFocus.getFocusAreas());
        assertEquals(new Rect(578, 250, 1000, 1000), mFocus.getMeteringAreas().get(0).rect);
        assertEquals(Camera.Parameters.FOCUS_MODE_FIXED, mFocus.getFocusMode());
    }
}
