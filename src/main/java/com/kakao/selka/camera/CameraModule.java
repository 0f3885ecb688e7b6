/*
 * Drives one camera through the legacy Android Camera API for a preview-and-capture screen. init
 * opens the camera chosen by CameraSettings, sets up FocusManager, applies parameters and reports
 * readiness to the CameraActionListener; the caller then starts the preview. Preview frames arrive
 * in two recycled callback buffers and are forwarded to the listener. FocusManager drives focusing
 * and snapping through the FocusActionListener callbacks here (autoFocus, cancelAutoFocus,
 * capture), and mCameraState gates taps, captures and the focus cycle. switchCamera and release
 * tear down and reopen the camera in a fixed order.
 */
package com.kakao.selka.camera;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Location;

import com.kakao.selka.common.AppPreferences;
import com.kakao.selka.util.L;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class CameraModule implements Camera.PreviewCallback,
        FocusManager.FocusActionListener, LocationManager.Listener {
    /**
     * States held in mCameraState; tapToFocus and capture refuse to act in some of them, and the
     * focus callbacks move between focusing and idle.
     */
    private static final int CS_PREVIEW_STOPPED = 0;
    private static final int CS_IDLE = 1;
    private static final int CS_FOCUSING = 2;
    private static final int CS_SNAPSHOT_IN_PROGRESS = 3;
    private static final int CS_SWITCHING_CAMERA = 4;

    private Activity mActivity;
    private Point mDisplaySize;
    private AppPreferences mPreferences;
    private CameraSettings mSettings;

    private CameraActionListener mActionListener;
    private FocusManager mFocusManager;
    private LocationManager mLocationManager;

    private Camera mCamera;
    private Camera.Parameters mParameters;
    private SurfaceTexture mPreviewTexture;
    /**
     * Two buffers of equal size are queued so the camera can fill one while the listener handles
     * the frame in the other. stopPreview drops both, and the next startPreview allocates them
     * again.
     */
    private byte[] mPreviewCallbackBuffer;
    private byte[] mPreviewCallbackBuffer2;

    /**
     * Set through setDeviceOrientation and used only to compute the JPEG rotation in capture.
     */
    private int mDeviceOrientation;
    private int mCameraState = CS_IDLE;
    private boolean mPaused;
    /**
     * Stops startPreview from queuing buffers and starting a second time. It is cleared by
     * stopPreview and when a start attempt fails.
     */
    private boolean isStartedPreview;
    private int mCameraId;

    private final AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback();
    private final AutoFocusMoveCallback mAutoFocusMoveCallback = new AutoFocusMoveCallback();
    private Camera.ErrorCallback mErrorCallback;

    public CameraModule() {
        mErrorCallback = new ErrorCallback();
    }

    /**
     * Order matters here. Settings must exist before openCamera reads the camera id, openCamera
     * fills the mParameters that initializeFocusManager needs, and prepareCamera applies focus
     * parameters from the initialised focus manager. The preview is not started here; callers must
     * call startPreview afterwards.
     */
    public void init(Activity activity,
                     final SurfaceTexture surfaceTexture,
                     final AppPreferences preferences,
                     final CameraActionListener actionListener) throws CameraException {
        mActivity = activity;
        mPreviewTexture = surfaceTexture;
        mPreferences = preferences;
        mActionListener = actionListener;

        mDisplaySize = new Point();
        mActivity.getWindowManager().getDefaultDisplay().getRealSize(mDisplaySize);

        mFocusManager = new FocusManager(this, mActivity.getMainLooper());
        mLocationManager = new LocationManager(activity, this);
        mLocationManager.recordLocation(true);
        mSettings = new CameraSettings(mDisplaySize, CameraUtil.getDisplayRotation(activity), mPreferences);
        mCameraId = mSettings.getCameraId();

        openCamera();
        initializeFocusManager();
        prepareCamera();
    }

    /**
     * Stops focus messages and location updates, then the preview, then releases the camera; with
     * mCamera null afterwards, late frames are ignored.
     */
    public void release() {
        mFocusManager.removeMessages();
        mLocationManager.recordLocation(false);
        stopPreview();
        stopCamera();
    }

    /**
     * Ignores taps while paused, with no camera, or during a snapshot, a switch or a stopped
     * preview. The focusing state still lets a tap through if the focus manager allows it.
     */
    public void tapToFocus(int x, int y) {
        if (mPaused || mCamera == null
                || mCameraState == CS_SNAPSHOT_IN_PROGRESS || mCameraState == CS_SWITCHING_CAMERA
                || mCameraState == CS_PREVIEW_STOPPED) {
            return;
        }

        if (mFocusManager.canTapUpFocus()) {
            mFocusManager.onSingleTapUp(x, y);
        }
    }

    /**
     * The id is advanced before teardown, so openCamera opens the next camera. Unlike init, this
     * method restarts the preview itself. If opening fails, the new id is kept and mCamera stays
     * null.
     */
    public void switchCamera() throws CameraException {
        int oldId = mCameraId;
        mCameraId = mSettings.nextCamera();
        L.d("CameraModuel:switchCamera - %d, %d", oldId, mCameraId);

        stopPreview();
        stopCamera();

        openCamera();
        initializeFocusManager();
        prepareCamera();
        startPreview();
    }

    /**
     * Hands off to the focus manager; the actual capture happens in capture(), one of the
     * FocusActionListener callbacks.
     */
    public void takePicture() {
        mFocusManager.doSnap();
    }

    /**
     * Also stores the mode in settings, so updateAllParameters applies it again after a camera
     * switch. A null mode is ignored.
     */
    public void changeFlash(String flashMode) {
        if (flashMode != null) {
            mSettings.setFlash(flashMode);
            mParameters.setFlashMode(flashMode);
            mCamera.setParameters(mParameters);
        }
    }

    /**
     * Recorded in settings only; the camera parameters are not changed.
     */
    public void setTimer(int timerMode) {
        mSettings.setTimerInterval(timerMode);
    }

    /**
     * Does nothing until init has created the focus manager.
     */
    public void onPreviewFrameSizeChanged(int width, int height) {
        if (mFocusManager != null) {
            mFocusManager.setPreviewFrameSize(width, height);
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        // Frames that arrive after stopCamera has cleared mCamera are neither forwarded nor queued
        // again.
        if (mCamera != null) {
            mActionListener.onPreviewFrame(data, camera);
            // The camera delivers frames only into queued buffers, so the filled buffer is queued
            // again after each frame to keep callbacks coming.
            mCamera.addCallbackBuffer(data);
        }
    }

    /**
     * Applies the current focus mode and areas first so the focus run uses them. The state stays
     * CS_FOCUSING until AutoFocusCallback sets it back to idle. If the camera rejects the
     * parameters or the call, the focus is cancelled instead.
     */
    @Override
    public void autoFocus() {
        L.d("CameraModuel:autoFocus");
        setParameterFocusMode();
        try {
            mCamera.setParameters(mParameters);
            mCamera.autoFocus(mAutoFocusCallback);
            setCameraState(CS_FOCUSING);
        } catch (RuntimeException ex) {
            L.e(ex);
            cancelAutoFocus();
        }
    }

    /**
     * Returns to idle and pushes the focus manager's current mode and areas back to the camera.
     */
    @Override
    public void cancelAutoFocus() {
        L.d("CameraModuel:cancelAutoFocus");
        mCamera.cancelAutoFocus();
        setCameraState(CS_IDLE);
        setParameterFocusMode();
        mCamera.setParameters(mParameters);
    }

    @Override
    public boolean capture() {
        L.d("capture: %b, camerastate: %d", mCamera == null, mCameraState);
        if (mCamera == null || mCameraState == CS_SNAPSHOT_IN_PROGRESS || mCameraState == CS_SWITCHING_CAMERA) {
            return false;
        }

        int cameraOrientation = mSettings.getCameraOrientation();
        int cameraFacing = mSettings.getCameraFacing();

        int jpegRotation = CameraUtil.getJpegRotation(cameraFacing, cameraOrientation, mDeviceOrientation);
        mParameters.setRotation(jpegRotation);

        Location loc = null;
        // Reads the location only when the user has agreed; otherwise loc stays null and no GPS
        // parameters are set.
        if (mPreferences.readLocationAgreed()) {
            loc = mLocationManager.getCurrentLocation();
            CameraUtil.setGpsParameters(mParameters, loc);
        }

        mCamera.setParameters(mParameters);

        // With no listener, the preview keeps running and the state does not change, yet the
        // method still returns true. Otherwise CS_SNAPSHOT_IN_PROGRESS lasts until restartPreview
        // resets it.
        if (mActionListener != null) {
            setCameraState(CS_SNAPSHOT_IN_PROGRESS);
            stopPreview();
            int[] previewSize = mSettings.getPreviewSize();
            long time = new Date().getTime();
            int orientation = mSettings.getDisplayOrientation();

            // Reports the preview width and height, the display orientation, the capture time in
            // epoch milliseconds, and the location, which may be null.
            mActionListener.onCaptureReady(previewSize[0], previewSize[1], orientation, time, loc);
        }

        return true;
    }

    /**
     * Clears touch focus and restores the focus parameters before restarting the preview, then
     * returns to idle, which ends the snapshot state set by capture.
     */
    public void restartPreview() {
        mFocusManager.resetTouchFocus();
        setParameterFocusMode();
        mCamera.setParameters(mParameters);

        startPreview();
        setCameraState(CS_IDLE);
    }

    /**
     * Follows the same consent rule as capture: null unless the user has agreed to location use.
     */
    public Location getLocation() {
        Location loc = null;
        if (mPreferences.readLocationAgreed()) {
            loc = mLocationManager.getCurrentLocation();
        }
        return loc;
    }

    /**
     * Required by LocationManager.Listener; this class shows no GPS indicator, so both callbacks
     * do nothing.
     */
    @Override
    public void showGpsOnScreenIndicator(boolean hasSignal) {
    }

    @Override
    public void hideGpsOnScreenIndicator() {
    }

    public void setDeviceOrientation(int deviceOrientation) {
        mDeviceOrientation = deviceOrientation;
    }

    /**
     * Wraps any RuntimeException from opening or querying the camera. The settings receive the new
     * camera's parameters before anything else reads them.
     */
    private void openCamera() throws CameraException {
        try {
            L.d("CameraModule:openCamera - id:%d", mCameraId);
            mCamera = Camera.open(mCameraId);
            mCamera.setErrorCallback(mErrorCallback);
            mParameters = mCamera.getParameters();
            mSettings.updateCamera(mCameraId, mParameters);
            CameraUtil.logCameraInfo(mSettings);
        } catch (RuntimeException ex) {
            throw new CameraException(ex);
        }
    }

    /**
     * Applies the parameters, then the display orientation and the focus-move callback. The
     * listener hears onCameraPrepared last, with settings already updated for this camera.
     */
    private void prepareCamera() {
        updateAllParameters();
        setCameraDisplayOrientation();
        updateAutoFocusMoveCallback();
        mActionListener.onCameraPrepared(mSettings);
    }

    /**
     * Each setter writes only into mParameters; the single setParameters call afterwards sends
     * them all to the camera.
     */
    private void updateAllParameters() {
        L.d("CameraModule:updateAllParameters");
        setParameterPictureAndPreviewSize();
        setParameterSceneMode();
        setParameterFlashMode();
        setParameterFocusMode();
        setOtherParameters();

        mCamera.setParameters(mParameters);

        CameraUtil.logParameters(mParameters);
    }

    /**
     * For white balance and then color effect, picks the neutral value (auto, none) when
     * supported, otherwise the first supported value. A null or empty list leaves that parameter
     * unchanged.
     */
    private void setOtherParameters() {
        List<String> supportedWhiteBalance = mParameters.getSupportedWhiteBalance();
        if (supportedWhiteBalance != null && supportedWhiteBalance.size() > 0) {
            if (supportedWhiteBalance.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
                mParameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            } else { // use the first supported white balance
                String wb = supportedWhiteBalance.get(0);
                mParameters.setWhiteBalance(wb);
            }
        }

        List<String> supportedColorEffect = mParameters.getSupportedColorEffects();
        if (supportedColorEffect != null && supportedColorEffect.size() > 0) {
            if (supportedColorEffect.contains(Camera.Parameters.EFFECT_NONE)) {
                mParameters.setColorEffect(Camera.Parameters.EFFECT_NONE);
            } else { // use the first supported color effect
                String eff = supportedColorEffect.get(0);
                mParameters.setColorEffect(eff);
            }
        }
    }

    private void setParameterPreviewFormat() {
        List<Integer> supportedFormat = mParameters.getSupportedPreviewFormats();
        if (supportedFormat != null && supportedFormat.size() > 0) {
            if (supportedFormat.contains(ImageFormat.YV12)) {
                L.d("Camera preview format: YV12");
                mParameters.setPreviewFormat(ImageFormat.YV12);
            } else {
                L.d("Camera preview format: NV21");
                mParameters.setPreviewFormat(ImageFormat.NV21);
            }
        } else {
            L.d("Camera preview format: NV21");
            mParameters.setPreviewFormat(ImageFormat.NV21);
        }
    }

    /**
     * Uses the auto scene mode if offered, otherwise the first supported mode; a null or empty
     * list leaves the scene mode unchanged.
     */
    private void setParameterSceneMode() {
        List<String> supportedSceneMode = mParameters.getSupportedSceneModes();
        if (supportedSceneMode != null && supportedSceneMode.size() > 0) {
            if (supportedSceneMode.contains(Camera.Parameters.SCENE_MODE_AUTO)) {
                mParameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
            } else { // use the first supported scene mode
                String scene = supportedSceneMode.get(0);
                mParameters.setSceneMode(scene);
            }
        }
    }

    /**
     * Sets focus and metering areas only when the focus manager reports support for each.
     */
    private void setParameterFocusMode() {
        mParameters.setFocusMode(mFocusManager.getFocusMode());

        if (mFocusManager.supportFocusArea()) {
            mParameters.setFocusAreas(mFocusManager.getFocusAreas());
        }

        if (mFocusManager.supportMeteringArea()) {
            mParameters.setMeteringAreas(mFocusManager.getMeteringAreas());
        }
    }

    /**
     * A null mode in settings leaves the camera's current flash mode unchanged.
     */
    private void setParameterFlashMode() {
        String flashMode = mSettings.getFlash();
        if (flashMode != null) {
            mParameters.setFlashMode(flashMode);
            L.d("CameraModule:setParameterFlashMode %s", flashMode);
        }
    }

    /**
     * Both sizes come from settings as [width, height] arrays.
     */
    private void setParameterPictureAndPreviewSize() {
        int[] pictureSize = mSettings.getPictureSize();
        int[] previewSize = mSettings.getPreviewSize();
        L.d("CameraModule:setParameterPictureAndPreviewSize %dx%d, %dx%d",
                pictureSize[0], pictureSize[1], previewSize[0], previewSize[1]);
        mParameters.setPictureSize(pictureSize[0], pictureSize[1]);
        mParameters.setPreviewSize(previewSize[0], previewSize[1]);
    }

    /**
     * Gives the same rotation to the focus manager so its view of the preview matches the
     * camera's.
     */
    private void setCameraDisplayOrientation() {
        int orientation = mSettings.getDisplayOrientation();
        mCamera.setDisplayOrientation(orientation);
        mFocusManager.setDisplayOrientation(orientation);
    }

    /**
     * When continuous focus is not supported, passing null removes any previously registered move
     * callback.
     */
    private void updateAutoFocusMoveCallback() {
        mCamera.setAutoFocusMoveCallback(mFocusManager.supportContinuousMode() ? mAutoFocusMoveCallback : null);
    }

    public void startPreview() {
        if (isStartedPreview) {
            return;
        }
        isStartedPreview = true;
        L.d("CameraModule:startPreview");

        try {
            if (mPreviewCallbackBuffer == null) {
                Camera.Size previewSize = mParameters.getPreviewSize();
                int previewFormat = mParameters.getPreviewFormat();
                int bpp = ImageFormat.getBitsPerPixel(previewFormat);
                // For example, a 1280x720 preview in a 12-bit format needs 1280*720*12/8 =
                // 1,382,400 bytes per buffer.
                int size = previewSize.width * previewSize.height * bpp / 8;
                mPreviewCallbackBuffer = new byte[size];
                mPreviewCallbackBuffer2 = new byte[size];
                L.d("CameraModule:startPreview - buffer allocated: %dx%dx%d",
                        previewSize.width, previewSize.height, bpp);
            }

            // Both buffers are queued before the callback is registered and the preview starts, so
            // the first frames have a buffer to land in.
            mCamera.addCallbackBuffer(mPreviewCallbackBuffer);
            mCamera.addCallbackBuffer(mPreviewCallbackBuffer2);
            mCamera.setPreviewCallbackWithBuffer(this);
            mCamera.setPreviewTexture(mPreviewTexture);
            mCamera.startPreview();
            mFocusManager.onPreviewStarted();

            mActionListener.onPreviewStarted();
        } catch (IOException | RuntimeException ex) {
            L.w("Buffer size = %d", mPreviewCallbackBuffer != null ? mPreviewCallbackBuffer.length : 0);
            L.w("Buffer2 size = %d", mPreviewCallbackBuffer2 != null ? mPreviewCallbackBuffer2.length : 0);
            isStartedPreview = false;
            L.e(ex);
        }
    }

    /**
     * Also runs when no camera is open: the camera calls are skipped, but the flag and buffers are
     * still reset and the focus manager is told.
     */
    private void stopPreview() {
        L.d("CameraModule:stopPreview");
        if (mCamera != null) {
            mCamera.lock();
            mCamera.stopPreview();
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.setErrorCallback(null);
        }
        isStartedPreview = false;
        mPreviewCallbackBuffer = null;
        mPreviewCallbackBuffer2 = null;

        if (mFocusManager != null) {
            mFocusManager.onPreviewStopped();
        }
    }

    /**
     * Nulling mCamera after release disables the frame, focus-tap and capture paths, which all
     * check for it.
     */
    private void stopCamera() {
        L.d("CameraModule:stopCamera");
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Drops pending focus messages left from the previous camera before setting up with the new
     * parameters and facing.
     */
    private void initializeFocusManager() {
        L.d("CameraModule:initializeFocusManager - %d", mCameraId);
        mFocusManager.removeMessages();
        mFocusManager.init(mParameters, mSettings.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private void setCameraState(int state) {
        L.d("setCameraState: %d", state);
        mCameraState = state;
    }

    /**
     * Camera errors are only logged; no state change or recovery follows.
     */
    private final class ErrorCallback implements Camera.ErrorCallback {
        @Override
        public void onError(int error, Camera camera) {
            L.d("CameraModule:ErrorCallback - %d", error);
        }
    }

    /**
     * While paused, the result is dropped and the state is left as it was. Otherwise the listener
     * is told first, then the state returns to idle, then the focus manager gets the result.
     */
    private final class AutoFocusCallback implements Camera.AutoFocusCallback {
        @Override
        public void onAutoFocus(boolean focused, Camera camera) {
            L.d("CameraModuel:onAutoFocus");
            if (mPaused) {
                return;
            }

            if (mActionListener != null) {
                mActionListener.onAutoFocus(focused, camera);
            }
            setCameraState(CS_IDLE);
            mFocusManager.onAutoFocus(focused);
        }
    }

    /**
     * Passes continuous-focus movement on to the focus manager, which is why this callback is
     * registered only when continuous mode is supported.
     */
    private final class AutoFocusMoveCallback implements Camera.AutoFocusMoveCallback {
        @Override
        public void onAutoFocusMoving(boolean moving, Camera camera) {
            L.d("CameraModule:onAutoFocusMoving");
            mFocusManager.onAutoFocusMoving(moving);
        }
    }

}
