package com.kakao.selka.camera;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.kakao.selka.util.L;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides the focus mode and the focus/metering areas, and sequences tap-to-focus and snapping.
 * The camera itself is driven only through FocusActionListener.
 *
 * <p>Without a tap the camera focuses by itself (continuous picture when supported). A tap sets
 * areas around the touched point and runs one auto focus; RESET_TOUCH_FOCUS_DELAY ms after it
 * finishes the areas are dropped and the camera goes back to its own focusing. A snap requested
 * while an auto focus runs is taken when that focus finishes; otherwise it is taken at once.
 */
public class FocusManager {
    private static final int RESET_TOUCH_FOCUS = 0;
    private static final int SNAP_TIMEOUT = 1;
    private static final int RESET_TOUCH_FOCUS_DELAY = 3000;
    /**
     * A snap waiting for auto focus is taken anyway after this long, so a focus result that never
     * comes (the camera refused the request) cannot swallow the picture.
     */
    private static final int SNAP_TIMEOUT_DELAY = 2000;

    /**
     * Side of the tapped focus area as a fraction of the shorter side of the preview frame. The
     * metering area is 1.5 times as large.
     */
    private static final float FOCUS_AREA_FRACTION = 0.25F;
    private static final float METERING_AREA_SCALE = 1.5F;

    private static final int STATE_IDLE = 0;
    private static final int STATE_FOCUSING = 1;
    private static final int STATE_FOCUSING_SNAP_ON_FINISH = 2;
    private static final int STATE_SUCCESS = 3;
    private static final int STATE_FAIL = 4;

    public interface FocusActionListener {
        void autoFocus();

        void cancelAutoFocus();

        boolean capture();
    }

    private final FocusActionListener mListener;
    private final Handler mHandler;

    private int mState = STATE_IDLE;
    private boolean mInitialized;
    private boolean mMirror;
    private int mDisplayOrientation;
    private int mPreviewFrameWidth;
    private int mPreviewFrameHeight;

    private List<String> mSupportedFocusModes;
    private String mDefaultFocusMode;
    private boolean mFocusAreaSupported;
    private boolean mMeteringAreaSupported;

    private List<Camera.Area> mFocusArea;
    private List<Camera.Area> mMeteringArea;

    /**
     * Maps preview frame pixels to the camera's area coordinates (-1000..1000).
     */
    private final Matrix mViewToCameraMatrix = new Matrix();

    public FocusManager(FocusActionListener listener, Looper looper) {
        mListener = listener;
        mHandler = new MainHandler(looper);
    }

    /**
     * Reads what the opened camera supports. Called again for every opened camera; any tapped
     * area of the previous camera is dropped.
     */
    public void init(Camera.Parameters parameters, boolean mirror) {
        mMirror = mirror;
        mSupportedFocusModes = parameters.getSupportedFocusModes();
        mDefaultFocusMode = parameters.getFocusMode();
        mFocusAreaSupported = parameters.getMaxNumFocusAreas() > 0
                && isSupported(Camera.Parameters.FOCUS_MODE_AUTO);
        mMeteringAreaSupported = parameters.getMaxNumMeteringAreas() > 0;

        mState = STATE_IDLE;
        mFocusArea = null;
        mMeteringArea = null;
        mInitialized = true;
        updateMatrix();
    }

    public void removeMessages() {
        mHandler.removeMessages(RESET_TOUCH_FOCUS);
        mHandler.removeMessages(SNAP_TIMEOUT);
    }

    public void setDisplayOrientation(int displayOrientation) {
        mDisplayOrientation = displayOrientation;
        updateMatrix();
    }

    /**
     * Size in pixels of the view that receives the taps.
     */
    public void setPreviewFrameSize(int width, int height) {
        if (mPreviewFrameWidth != width || mPreviewFrameHeight != height) {
            mPreviewFrameWidth = width;
            mPreviewFrameHeight = height;
            updateMatrix();
        }
    }

    public void onPreviewStarted() {
        mState = STATE_IDLE;
    }

    public void onPreviewStopped() {
        mState = STATE_IDLE;
        removeMessages();
    }

    public boolean canTapUpFocus() {
        return mInitialized && mPreviewFrameWidth > 0 && mPreviewFrameHeight > 0
                && (mFocusAreaSupported || mMeteringAreaSupported)
                && mState != STATE_FOCUSING_SNAP_ON_FINISH;
    }

    /**
     * x and y are in preview frame pixels.
     */
    public void onSingleTapUp(int x, int y) {
        if (!canTapUpFocus()) {
            return;
        }

        // A new tap replaces the area of an earlier one that is still focusing or shown.
        if (mState == STATE_FOCUSING || mState == STATE_SUCCESS || mState == STATE_FAIL) {
            cancelAutoFocus();
        }

        int shortSide = Math.min(mPreviewFrameWidth, mPreviewFrameHeight);
        int focusSize = (int) (shortSide * FOCUS_AREA_FRACTION);
        if (mFocusAreaSupported) {
            mFocusArea = new ArrayList<>();
            mFocusArea.add(new Camera.Area(calculateArea(x, y, focusSize), 1));
        }
        if (mMeteringAreaSupported) {
            mMeteringArea = new ArrayList<>();
            mMeteringArea.add(new Camera.Area(calculateArea(x, y, (int) (focusSize * METERING_AREA_SCALE)), 1));
        }
        L.d("FocusManager:onSingleTapUp %d,%d -> %s", x, y,
                mFocusArea != null ? mFocusArea.get(0).rect : mMeteringArea.get(0).rect);

        mHandler.removeMessages(RESET_TOUCH_FOCUS);
        // The listener pushes the new mode and areas with the auto focus request.
        autoFocus();
    }

    /**
     * Always ends in the listener's capture(): at once, or when the running auto focus finishes
     * (at the latest after SNAP_TIMEOUT_DELAY).
     */
    public void doSnap() {
        if (mState == STATE_FOCUSING) {
            mState = STATE_FOCUSING_SNAP_ON_FINISH;
            mHandler.sendEmptyMessageDelayed(SNAP_TIMEOUT, SNAP_TIMEOUT_DELAY);
            return;
        }
        if (mState == STATE_FOCUSING_SNAP_ON_FINISH) {
            // Already waiting to snap.
            return;
        }
        capture();
    }

    public void onAutoFocus(boolean focused) {
        L.d("FocusManager:onAutoFocus %b, state %d", focused, mState);
        if (mState == STATE_FOCUSING_SNAP_ON_FINISH) {
            mHandler.removeMessages(SNAP_TIMEOUT);
            mState = focused ? STATE_SUCCESS : STATE_FAIL;
            capture();
        } else if (mState == STATE_FOCUSING) {
            mState = focused ? STATE_SUCCESS : STATE_FAIL;
            // A tapped area is kept for a while, then the camera goes back to focusing by itself.
            if (mFocusArea != null || mMeteringArea != null) {
                mHandler.sendEmptyMessageDelayed(RESET_TOUCH_FOCUS, RESET_TOUCH_FOCUS_DELAY);
            }
        }
        // In any other state the result belongs to a cancelled focus and is ignored.
    }

    /**
     * Only reported in continuous focus mode. There is no focus indicator to update, so it is
     * logged only.
     */
    public void onAutoFocusMoving(boolean moving) {
        L.d("FocusManager:onAutoFocusMoving %b, state %d", moving, mState);
    }

    /**
     * Drops the tapped areas. The camera is not told; callers push the parameters themselves.
     */
    public void resetTouchFocus() {
        mFocusArea = null;
        mMeteringArea = null;
    }

    /**
     * Auto focus while a tapped area is set, otherwise continuous picture focus when supported,
     * otherwise auto, otherwise whatever the camera started with. The result is always one of the
     * camera's supported modes.
     */
    public String getFocusMode() {
        if (mFocusArea != null && isSupported(Camera.Parameters.FOCUS_MODE_AUTO)) {
            return Camera.Parameters.FOCUS_MODE_AUTO;
        }
        if (isSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        }
        if (isSupported(Camera.Parameters.FOCUS_MODE_AUTO)) {
            return Camera.Parameters.FOCUS_MODE_AUTO;
        }
        if (mDefaultFocusMode != null) {
            return mDefaultFocusMode;
        }
        return (mSupportedFocusModes != null && !mSupportedFocusModes.isEmpty())
                ? mSupportedFocusModes.get(0) : Camera.Parameters.FOCUS_MODE_FIXED;
    }

    public boolean supportFocusArea() {
        return mFocusAreaSupported;
    }

    /**
     * Null when no area is tapped, which lets the camera choose.
     */
    public List<Camera.Area> getFocusAreas() {
        return mFocusArea;
    }

    public boolean supportMeteringArea() {
        return mMeteringAreaSupported;
    }

    public List<Camera.Area> getMeteringAreas() {
        return mMeteringArea;
    }

    public boolean supportContinuousMode() {
        return isSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }

    private void autoFocus() {
        mState = STATE_FOCUSING;
        mListener.autoFocus();
    }

    private void cancelAutoFocus() {
        resetTouchFocus();
        mListener.cancelAutoFocus();
        mState = STATE_IDLE;
        mHandler.removeMessages(RESET_TOUCH_FOCUS);
    }

    private void capture() {
        if (mListener.capture()) {
            mState = STATE_IDLE;
            removeMessages();
        }
    }

    private boolean isSupported(String focusMode) {
        return mSupportedFocusModes != null && mSupportedFocusModes.contains(focusMode);
    }

    /**
     * The camera's area space is -1000..1000 on both axes of the sensor, before display rotation
     * and mirroring. The preview frame shows it rotated by the display orientation and, for the
     * front camera, mirrored horizontally; the inverse of that mapping takes view pixels back.
     */
    private void updateMatrix() {
        if (mPreviewFrameWidth <= 0 || mPreviewFrameHeight <= 0) {
            return;
        }
        Matrix cameraToView = new Matrix();
        cameraToView.setScale(mMirror ? -1 : 1, 1);
        cameraToView.postRotate(mDisplayOrientation);
        cameraToView.postScale(mPreviewFrameWidth / 2000F, mPreviewFrameHeight / 2000F);
        cameraToView.postTranslate(mPreviewFrameWidth / 2F, mPreviewFrameHeight / 2F);
        cameraToView.invert(mViewToCameraMatrix);
    }

    /**
     * A square of the given side centred on (x, y), moved inside the preview frame, in camera
     * area coordinates.
     */
    private Rect calculateArea(int x, int y, int size) {
        int left = clamp(x - size / 2, 0, mPreviewFrameWidth - size);
        int top = clamp(y - size / 2, 0, mPreviewFrameHeight - size);

        RectF rectF = new RectF(left, top, left + size, top + size);
        mViewToCameraMatrix.mapRect(rectF);

        Rect rect = new Rect();
        rectF.round(rect);
        rect.left = clamp(rect.left, -1000, 1000);
        rect.top = clamp(rect.top, -1000, 1000);
        rect.right = clamp(rect.right, -1000, 1000);
        rect.bottom = clamp(rect.bottom, -1000, 1000);
        return rect;
    }

    private static int clamp(int value, int min, int max) {
        if (max < min) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }

    private class MainHandler extends Handler {
        MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RESET_TOUCH_FOCUS:
                    cancelAutoFocus();
                    break;
                case SNAP_TIMEOUT:
                    if (mState == STATE_FOCUSING_SNAP_ON_FINISH) {
                        L.w("FocusManager: no auto focus result, snapping without it");
                        mState = STATE_FAIL;
                        capture();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
