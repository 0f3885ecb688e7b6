/*
 * Checks how the picture, preview and surface sizes are chosen from the camera parameters and the
 * screen size, using back-camera parameters built by FocusManagerTest.
 */
package com.kakao.selka.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraSizeSelectorTest {

    /**
     * Formats the two chosen sizes, picture then preview, as one string for a compact comparison.
     */
    private static String select(Camera.Parameters parameters, int screenWidth, int screenHeight) {
        List<Camera.Size> sizes = CameraSizeSelector.selectCameraPreviewAndPictureSize(0,
                new Point(screenWidth, screenHeight), parameters);
        return sizes.get(0).width + "x" + sizes.get(0).height + " " + sizes.get(1).width + "x" + sizes.get(1).height;
    }

    /**
     * Fills a two-int array with the surface width and height chosen for the ratio, the preview
     * size and the orientation.
     */
    private static int[] surface(double ratio, int previewWidth, int previewHeight, int orientation) {
        int[] size = new int[2];
        CameraSizeSelector.selectSurfaceSize(ratio, previewWidth, previewHeight, orientation, size);
        return size;
    }

    @Test
    public void previewTakesTheVideoHeightBelowTheScreenWidthAndThePictureItsShape() {
        Camera.Parameters back = FocusManagerTest.parameters(0);
        // picture first, then preview
        assertEquals("4032x2268 1920x1080", select(back, 1440, 2560));
        // A 1440-wide screen allows the 1080-high preview, but a 1080-wide one only the 720-high;
        // both keep the 16:9 picture 4032x2268.
        assertEquals("4032x2268 1280x720", select(back, 1080, 1920));
        // without a 1080 or 720 preview: the largest one shaped like the largest picture
        back.set("preview-size-values", "800x600,640x480,352x288");
        assertEquals("4032x3024 800x600", select(back, 1080, 1920));
    }

    @Test
    public void surfaceIsThePreviewTurnedUprightAndCutToTheScreenShape() {
        // 1920/1080 gives 16:9 and 2048/1536 gives exactly 4:3.
        double tall = CameraSizeSelector.selectTargetOutputRatio(new Point(1080, 1920));
        double classic = CameraSizeSelector.selectTargetOutputRatio(new Point(1536, 2048));
        assertEquals(16 / 9.0, tall, 1e-9);
        assertEquals(4 / 3.0, classic, 1e-9);
        // Turned 90 degrees, the 1280x720 preview is 720 wide: 720 times 16/9 gives 1280 high,
        // times 4/3 gives 960, and 1080 times 4/3 gives 1440.
        assertArrayEquals(new int[] {720, 1280}, surface(tall, 1280, 720, 90));
        assertArrayEquals(new int[] {720, 960}, surface(classic, 1280, 720, 270));
        // both sides come out even
        assertArrayEquals(new int[] {1080, 1440}, surface(classic, 1920, 1080, 90));
    }
}
