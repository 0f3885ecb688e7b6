/*
 * Static helpers that pick camera and output sizes. The preview prefers a 1080- or 720-high size
 * below the display's short side, then falls back to the ratio of the largest picture, then to the
 * largest preview. The picture is the largest size with the preview's exact ratio. Surface and
 * encoder sizes are cropped to a ratio snapped to 16:9, 4:3 or 1:1, with even sides and multiples
 * of 8 respectively.
 */
package com.kakao.selka.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.text.TextUtils;

import com.kakao.selka.MainApplication;
import com.kakao.selka.util.L;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraSizeSelector {
    /**
     * Sorts by descending area, so index 0 is always the largest size. 1920x1080 comes before
     * 1280x720.
     */
    private static final Comparator<Camera.Size> sCameraSizeAreaComparator = (lhs, rhs) -> {
        return rhs.width * rhs.height - lhs.width * lhs.height;
    };
    public static final int VIDEO_RESOLUTION_FACTOR = 8;

    public static int[][] VIDEO_SIZE_HIGH = new int[][]{{1920, 1080}, {1280, 720}};
    public static int[][] VIDEO_SIZE_LOW = new int[][]{{854, 480}, {800, 480}, {640, 480}, {320, 240}};

    public static double[] TARGET_RATIOS = new double[]{(double)16/9, (double)4/3, (double)1};

	public static List<Camera.Size> selectCameraPreviewAndPictureSize(int cameraId, Point displaySize, Camera.Parameters params) {
        L.d("CameraSizeSelector:selectCameraPreviewAndPictureSize - screen size: %dx%d", displaySize.x, displaySize.y);

        // The shorter display side, for example 1080 on a 1080x1920 screen.
        int displayMinimumSize = displaySize.y > displaySize.x ? displaySize.x : displaySize.y;
        List<Camera.Size> supportedPictureSizes = new ArrayList<Camera.Size>(params.getSupportedPictureSizes());
        List<Camera.Size> supportedPreivewSizes = new ArrayList<Camera.Size>(params.getSupportedPreviewSizes());
        Collections.sort(supportedPictureSizes, sCameraSizeAreaComparator);
        Collections.sort(supportedPreivewSizes, sCameraSizeAreaComparator);

        Camera.Size selectedPreviewSize = null;
        // Heights 1080 then 720 are tried. On a 1080-wide screen, 1080 is not below 1080, so 720
        // is taken. If 720 is absent, the loop ends with null even when 1080 matched.
        for(int[] resolution : CameraSizeSelector.VIDEO_SIZE_HIGH) {
            selectedPreviewSize = selectSizeMatchingHeight(supportedPreivewSizes, resolution[1]);
            if (selectedPreviewSize != null && selectedPreviewSize.height < displayMinimumSize) {
                break;
            }
        }
        // An exact-ratio preview for the largest picture size. For a 4000x3000 sensor that is the
        // largest 4:3 preview.
        if (selectedPreviewSize == null) {
            Camera.Size pictureSize = supportedPictureSizes.get(0);
            selectedPreviewSize = selectSizeMatchingRatio(supportedPreivewSizes, (double) pictureSize.width / pictureSize.height);
        }
        if (selectedPreviewSize == null) {
            selectedPreviewSize = supportedPreivewSizes.get(0);
        }

        // A device-specific override that uses the largest preview. The camera id is compared with
        // the front-facing constant, not with the facing.
        if(TextUtils.indexOf(MainApplication.getInstance().getDeviceName(), "SHV-E370") >= 0 &&
                cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            selectedPreviewSize = supportedPreivewSizes.get(0);
        }

        double previewRatio = (double) selectedPreviewSize.width / selectedPreviewSize.height;

        // selected picture size should match to the selected preview ratio
        Camera.Size selectedPictureSize = selectSizeMatchingRatio(supportedPictureSizes, previewRatio);
        // With no exact ratio match, the largest picture is used even though its ratio differs
        // from the preview.
        if (selectedPictureSize == null) {
            selectedPictureSize = supportedPictureSizes.get(0);
        }

        return Arrays.asList(selectedPictureSize, selectedPreviewSize);
	}

    private static Camera.Size selectSizeMatchingRatio(List<Camera.Size> supportedPreviewSizes, double previewRatio) {
        for (Camera.Size size : supportedPreviewSizes) {
            // Exact double equality works for sizes of the same reduced fraction: 1920/1080 and
            // 1280/720 both give the same double for 16/9.
            if ((double) size.width / size.height == previewRatio) {
                return size;
            }
        }
        return null;
    }

    private static Camera.Size selectSizeMatchingHeight(List<Camera.Size> supportedPreviewSizes, int height) {
        for (Camera.Size size : supportedPreviewSizes) {
            if (size.height == height) {
                return size;
            }
        }
        return null;
    }

    public static double selectTargetOutputRatio(Point displaySize) {
        // Height over width, so a portrait 1080x1920 display gives 1.78, which snaps to 16/9.
        double portraitRatio = (double)displaySize.y / displaySize.x;
        double result = getMatchedRatio(portraitRatio);

        L.d("CameraSizeSelector:selectTargetOutputRatio - display:%dx%d, result:%.3f", displaySize.x, displaySize.y, result);
        return result;
    }

    public static void selectSurfaceSize(double targetOutputRatio, int previewWidth, int previewHeight, int displayOrientation, int[] output) {
        L.d("CameraSizeSelector:selectSurfaceSize - target ratio:%.3f, preview:%dx%d, orientation:%d",
                targetOutputRatio, previewWidth, previewHeight, displayOrientation);

        // For 90 or 270 the landscape preview is swapped to portrait. 1280x720 becomes 720 wide
        // and 1280 high.
        if(displayOrientation % 180 != 0) {
            int temp = previewWidth;
            previewWidth = previewHeight;
            previewHeight = temp;
        }

        double ratio = (double)previewHeight / previewWidth;
        // Both ratios are height over width. A taller target keeps the height and narrows the
        // width; otherwise the width is kept. For example, 720x1280 with 4:3 gives 720x960.
        if (targetOutputRatio > ratio) {
            output[0] = (int) Math.round(previewHeight / targetOutputRatio);
            output[1] = previewHeight;
        } else {
            output[0] = previewWidth;
            output[1] = (int) Math.round(previewWidth * targetOutputRatio);
        }

        // grow the width until both sides are even
        while(output[0] % 2 != 0 || output[1] % 2 != 0) {
            // Growing the width can make the result a few pixels larger than the preview side.
            output[0]++;
            output[1]= (int) Math.round(output[0] * targetOutputRatio);
        }

        L.d("CameraSizeSelector:selectSurfaceSize - output:%dx%d", output[0], output[1]);
    }

    public static void selectEncoderSize(int surfaceWidth, int surfaceHeight, int[] output) {
        // make output size to be divisible by factor 8

        if (surfaceWidth % VIDEO_RESOLUTION_FACTOR != 0 || surfaceHeight % VIDEO_RESOLUTION_FACTOR != 0) {
            // The ratio is snapped first. For example, 722x1284 gives 0.562, which becomes 9/16.
            double ratio = getMatchedRatio((double) surfaceWidth / surfaceHeight);

            int width, height;
            // The height is floored to a multiple of 8 and then raised until both sides are
            // multiples. 1284 becomes 1280, and 1280 times 9/16 gives 720, so the output is
            // 720x1280.
            height = surfaceHeight / VIDEO_RESOLUTION_FACTOR * VIDEO_RESOLUTION_FACTOR;
            width = (int) Math.round(height * ratio);
            while (height % VIDEO_RESOLUTION_FACTOR != 0 || width % VIDEO_RESOLUTION_FACTOR != 0) {
                height++;
                width = (int) Math.round(height * ratio);
            }

            output[0] = width;
            output[1] = height;
        } else {
            output[0] = surfaceWidth;
            output[1] = surfaceHeight;
        }

        L.d("CameraSizeSelector:selectEncoderSize - surface:%dx%d, output:%dx%d", surfaceWidth, surfaceHeight, output[0], output[1]);
    }

    private static double getMatchedRatio(double ratio) {
        double pickedRatio = TARGET_RATIOS[0];
        double pickedRatioInterval = Double.MAX_VALUE;

        // Ratios below 1 are inverted so that one table serves both portrait and landscape. The
        // inverse of the pick is returned.
        boolean portrait = ratio < 1;
        if(portrait) {
            ratio = 1 / ratio;
        }

        for(double targetRatio : TARGET_RATIOS) {
            double tempRatioInterval = Math.abs(ratio - targetRatio);
            // A strict less-than keeps the earlier entry on ties. A ratio of 1.5 is 0.17 from 4:3
            // and 0.28 from 16:9, so 4:3 wins.
            if (tempRatioInterval < pickedRatioInterval) {
                pickedRatio = targetRatio;
                pickedRatioInterval = tempRatioInterval;
            }
        }

        return portrait ? 1 / pickedRatio : pickedRatio;
    }
}
