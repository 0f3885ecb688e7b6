/*
 * Keeps per-camera state: the facings and sensor orientations read from the device at
 * construction, plus lazily built CameraSetting entries with sizes, flash modes and display
 * orientation. updateCamera must run for the current id, with that camera's parameters, before the
 * getters that index mSettings[mCameraId]. Until then that entry is null. Changes to the camera
 * id, flash, sizes and timer are written to AppPreferences, and the camera id and timer are read
 * back from there in the constructor.
 */
package com.kakao.selka.camera;

import android.graphics.Point;
import android.hardware.Camera;

import com.kakao.selka.common.AppPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CameraSettings {
    /**
     * Cached result of one camera's parameters. flashMode is an index into supportedFlashModes, or
     * -1 when that list is null.
     */
    class CameraSetting {
        int pictureWidth;
        int pictureHeight;
        int previewWidth;
        int previewHeight;
        int displayOrientation;

        List<String> supportedFocusModes;
        int focusMode;

        List<String> supportedFlashModes;
        int flashMode;

        List<Camera.Size> supportedPictureSizes;
        List<Camera.Size> supportedPreviewSizes;
    }

    /**
     * Only off and torch are offered, in this order, so off becomes the default index 0 when the
     * device supports it.
     */
    private final List<String> FLASH_MODES = Arrays.asList(new String[]{Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH});

    private final int mDisplayRotation;
    private final Point mDisplaySize;

    private final AppPreferences mPreferences;

    private int mNumberOfCameras;
    private int mTimerInterval;

    private int[] mCameraFacings;
    private int[] mCameraOrientations;
    private int mCameraId;

    private int mDefaultCameraId;

    private CameraSetting[] mSettings;

    public CameraSettings(final Point displaySize, int displayRotation, AppPreferences prefs) throws CameraException {
        mPreferences = prefs;

        // getCameraInfo errors below are wrapped in CameraException, so callers handle a single
        // checked type.
        mNumberOfCameras = Camera.getNumberOfCameras();

        mDisplayRotation = displayRotation;
        mDisplaySize = displaySize;

        mSettings = new CameraSetting[mNumberOfCameras];

        mCameraFacings = new int[mNumberOfCameras];
        mCameraOrientations = new int[mNumberOfCameras];
        mDefaultCameraId = -1;
        try {
            for (int i = 0; i < mNumberOfCameras; ++i) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);

                mCameraFacings[i] = info.facing;
                mCameraOrientations[i] = info.orientation;

                // The default is the first front-facing camera by index, and stays -1 when there
                // is none.
                if (mDefaultCameraId == -1 && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    mDefaultCameraId = i;
                }
            }
        } catch (RuntimeException e) {
            throw new CameraException(e);
        }

        // A stored -1 means no saved choice, so the front camera default is used. The id can still
        // be -1 when neither exists.
        mCameraId = mPreferences.readCameraId();
        if (mCameraId == -1) {
            mCameraId = mDefaultCameraId;
        }

        mTimerInterval = mPreferences.readTimerInterval();
    }

    public int getCameraId() {
        return mCameraId;
    }

    /**
     * Wraps around without changing the current id. With 2 cameras, id 1 gives 0. The caller
     * passes the result to updateCamera.
     */
    public int nextCamera() {
        return (mCameraId + 1) % mNumberOfCameras;
    }

    public int getCameraFacing() {
        return mCameraFacings[mCameraId];
    }

    public int getDisplayOrientation() {
        return mSettings[mCameraId].displayOrientation;
    }

    public int getCameraOrientation() {
        return mCameraOrientations[mCameraId];
    }

    public int getNumberOfCameras() {
        return mNumberOfCameras;
    }

    /**
     * The id is stored before the setting is built because initCameraSizeParameter reads
     * mCameraId. The parameters are only read the first time an id is seen. Display orientation is
     * recomputed on every call, and the saved flash mode is then reapplied.
     */
    public void updateCamera(int id, Camera.Parameters params) {
        if (id < 0 || id >= mNumberOfCameras) {
            throw new IllegalArgumentException("Camera id is invalid : " + id);
        }

        mCameraId = id;
        mPreferences.putCameraId(mCameraId);

        if (mSettings[id] == null) {
            mSettings[id] = new CameraSetting();
            initCameraSetting(params, mSettings[id]);
        }

        mSettings[id].displayOrientation = getDisplayOrientation(id);

        loadPreferences(id);
    }

    /**
     * setFlash works on mCameraId, which updateCamera has already set to cameraId.
     */
    private void loadPreferences(int cameraId) {
        String flashMode = mPreferences.readFlashMode(cameraId);
        if(flashMode != null) {
            setFlash(flashMode);
        }
    }

    private void initCameraSetting(Camera.Parameters params, CameraSetting setting) {
        initFlashParameter(params, setting);

        initFocusParameter(params, setting);

        initCameraSizeParameter(params, setting);
    }

    private void initCameraSizeParameter(Camera.Parameters params, CameraSetting setting) {
        // The selector returns the picture size at index 0 and the preview size at index 1.
        List<Camera.Size> sizes = CameraSizeSelector.selectCameraPreviewAndPictureSize(mCameraId, mDisplaySize, params);

        Camera.Size pictureSize = sizes.get(0);
        Camera.Size previewSize = sizes.get(1);

        setting.pictureWidth = pictureSize.width;
        setting.pictureHeight = pictureSize.height;
        setting.previewWidth = previewSize.width;
        setting.previewHeight = previewSize.height;

        // The supported lists are copied so that setPictureSize and setPreviewSize can check
        // requests against them later.
        setting.supportedPictureSizes = new ArrayList<>(params.getSupportedPictureSizes());
        setting.supportedPreviewSizes = new ArrayList<>(params.getSupportedPreviewSizes());
    }

    public int[] getPictureSize() {
        CameraSetting setting = mSettings[mCameraId];
        return new int[] {setting.pictureWidth, setting.pictureHeight};
    }

    /**
     * Only an exact match with a supported size is accepted and saved. Any other size is silently
     * ignored.
     */
    public void setPictureSize(int width, int height) {
        CameraSetting setting = mSettings[mCameraId];
        for(Camera.Size size : setting.supportedPictureSizes) {
            if(size.width == width && size.height == height) {
                setting.pictureWidth = width;
                setting.pictureHeight = height;
                mPreferences.putPictureSize(mCameraId, width, height);
                break;
            }
        }
    }

    public int[] getPreviewSize() {
        CameraSetting setting = mSettings[mCameraId];
        return new int[] {setting.previewWidth, setting.previewHeight};
    }

    public void setPreviewSize(int width, int height) {
        CameraSetting setting = mSettings[mCameraId];
        for(Camera.Size size : setting.supportedPreviewSizes) {
            if(size.width == width && size.height == height) {
                setting.previewWidth = width;
                setting.previewHeight = height;
                mPreferences.putPreviewSize(mCameraId, width, height);
                break;
            }
        }
    }

    private void initFocusParameter(Camera.Parameters params, CameraSetting setting) {
    }

    public String getFlash() {
        CameraSetting setting = mSettings[mCameraId];
        // Returns null when the setting is not built yet or the camera has no usable flash mode.
        return setting != null && setting.supportedFlashModes != null ? setting.supportedFlashModes.get(setting.flashMode) : null;
    }

    public void setFlash(String flash) {
        CameraSetting setting = mSettings[mCameraId];
        if (setting.supportedFlashModes == null) {
            return;
        }
        // A mode outside the filtered list, for example one the device lacks, leaves the current
        // index and the preferences unchanged.
        int index = setting.supportedFlashModes.indexOf(flash);
        if (index > -1) {
            setting.flashMode = index;
            mPreferences.putFlashMode(mCameraId, flash);
        }
    }

    public String nextFlash() {
        CameraSetting setting = mSettings[mCameraId];
        if (setting.supportedFlashModes == null) {
            return null;
        }
        // Cycles through the filtered list, so with off and torch the index goes 0, 1, 0. This
        // method does not write to preferences.
        setting.flashMode = (setting.flashMode + 1) % setting.supportedFlashModes.size();
        return setting.supportedFlashModes.get(setting.flashMode);
    }

    public List<String> getSupportedFlashModes() {
        return mSettings[mCameraId].supportedFlashModes;
    }

    private void initFlashParameter(Camera.Parameters params, CameraSetting setting) {
        List<String> flashModes = params.getSupportedFlashModes();
        if (flashModes == null) {
            setting.flashMode = -1;
            setting.supportedFlashModes = null;
        } else {
            // The intersection keeps the order of FLASH_MODES, so index 0 is off whenever off is
            // supported.
            List<String> uiFlashModes = filter(FLASH_MODES, flashModes);
            // Treated like a device without flash, so the UI sees null.
            if (uiFlashModes.size() == 0) {
                setting.flashMode = -1;
                setting.supportedFlashModes = null;
            } else {
                setting.flashMode = 0;
                setting.supportedFlashModes = uiFlashModes;
            }
        }
    }

    public int getTimerInterval() {
        return mTimerInterval;
    }

    public void setTimerInterval(int timerInterval) {
        mTimerInterval = timerInterval;
        mPreferences.putTimerInterval(mTimerInterval);
    }

    /**
     * Returns a new list holding the elements of fromList that appear in toList, in fromList
     * order.
     */
    private <T> List<T> filter(List<T> fromList, List<T> toList) {
        List<T> result = new ArrayList<T>();
        for (T t : fromList) {
            if (toList.contains(t)) {
                result.add(t);
            }
        }
        return result;
    }

    private int getDisplayOrientation(int cameraId) {
        int orientation = mCameraOrientations[cameraId];
        // Front cameras are mirrored, so the sum is negated. For example, front orientation 270 at
        // rotation 0 gives 90. A back camera at orientation 90 with display rotation 90 gives 0.
        return mCameraFacings[cameraId] == Camera.CameraInfo.CAMERA_FACING_FRONT ?
                (360 - (mDisplayRotation + orientation) % 360) % 360 :
                (orientation - mDisplayRotation + 360) % 360;
    }
}
