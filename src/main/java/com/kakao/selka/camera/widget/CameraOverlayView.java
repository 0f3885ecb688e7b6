/*
 * Draws the camera UI layers on top of the preview: a square guide, a filter name that fades in
 * and out, a countdown number, a pulsing face message above the guide, and a touch area that turns
 * taps and horizontal swipes into listener calls. init inflates the children and builds the
 * animators once. onMeasure sizes the guide square from the shorter side, and onLayout places the
 * text views in the guide's vertical band. onPreviewSizeChanged stores a rotated preview size that
 * onLayout hands to CameraPreview.onLayoutCameraView, so the touch area covers the scaled preview
 * frame.
 */
package com.kakao.selka.camera.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.annotation.StringRes;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kakao.selka.R;
import com.kakao.selka.common.C;
import com.kakao.selka.util.L;
import com.kakao.selka.util.Util;
import com.kakao.selka.util.ViewUtil;

import java.util.Locale;

public class CameraOverlayView extends ViewGroup implements View.OnTouchListener {

    public static final int FLING_TO_LEFT = 1;
    public static final int FLING_TO_RIGHT = 2;
    /**
     * Milliseconds, counted from the start of the filter set, before the name may begin fading
     * out.
     */
    private static final int FILTER_MESSAGE_HIDE_DELAY = 500;
    /**
     * Horizontal travel in raw pixels, not density-scaled, that a fling must cover to count as a
     * swipe.
     */
    private static final int SWIPE_MIN_DISTANCE = 300;
    private TextView mFilterView;
    private View mGuideView;
    private View mTouchView;
    private TextView mTimerView;
    private TextView mFaceView;
    private int mGuideViewSize;
    private float mTimerMessageStartTextSize;
    private float mTimerMessageEndTextSize;
    private AnimatorSet mFilterAnimator;
    private ObjectAnimator mFaceAnimator;
    /**
     * Preview size already swapped for display orientation; both stay 0 until onPreviewSizeChanged
     * runs.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;
    private GestureDetectorCompat mDetector;
    private OnActionListener mActionListener;
    private int mShortAnimationTime;
    private int mMediumAnimationTime;

    public CameraOverlayView(Context context) {
        super(context);
        init(context);
    }

    public CameraOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Must run before any show or hide call, because every child reference and animator is created
     * here. Because it is public and inflates with attach set to true, each further call adds
     * another copy of the layout.
     */
    public void init(Context context) {
        mShortAnimationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mMediumAnimationTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        mTimerMessageStartTextSize = Util.px2sp(context,
                getResources().getDimensionPixelSize(R.dimen.camera_timer_text_start));
        mTimerMessageEndTextSize = Util
                .px2sp(context, getResources().getDimensionPixelSize(R.dimen.camera_timer_text_end));
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the returned root is this view, so the lookups below search the
        // children just added to it.
        View root = inflater.inflate(R.layout.view_camera_overlay, this, true);
        mGuideView = root.findViewById(R.id.camera_overlay_guide);
        mGuideView.setVisibility(GONE);
        mFilterView = (TextView) root.findViewById(R.id.camera_overlay_filter);
        mFilterView.setVisibility(GONE);
        mTimerView = (TextView) root.findViewById(R.id.camera_overlay_timer);
        mTimerView.setVisibility(GONE);
        mFaceView =  (TextView) root.findViewById(R.id.camera_overlay_face);
        mFaceView.setVisibility(GONE);
        mTouchView = root.findViewById(R.id.camera_overlay_touch);
        mFilterAnimator = new AnimatorSet();
        ObjectAnimator animatorIn = ObjectAnimator.ofFloat(mFilterView, "alpha", 0, 1.0f).setDuration(mShortAnimationTime);
        ObjectAnimator animatorOut = ObjectAnimator.ofFloat(mFilterView, "alpha", 1.0f, 0)
                .setDuration(mShortAnimationTime);
        // Fade-in and the 500 ms delay start together, and fade-out starts only after both end.
        // With a 200 ms short animation time, the name fades in over 0 to 200 ms, holds until 500
        // ms and is gone by 700 ms.
        mFilterAnimator.play(animatorOut).after(FILTER_MESSAGE_HIDE_DELAY).after(animatorIn);
        // Pulses the face text between 40% and full opacity, reversing each cycle with no end,
        // until hideFaceMessage cancels it.
        mFaceAnimator = ObjectAnimator.ofFloat(mFaceView, "alpha", 0.4f, 1.0f).setDuration(mMediumAnimationTime);
        mFaceAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mFaceAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mDetector = new GestureDetectorCompat(getContext(), new PreviewGestureListener());
        // Only the touch child gets the listener, so gestures count only inside the preview-sized
        // touch area and event coordinates are relative to it.
        mTouchView.setOnTouchListener(this);
        mTouchView.setClickable(true);
    }

    public void onPreviewSizeChanged(int previewWidth, int previewHeight, int displayOrientation) {
        L.d("CameraOverlayView:onPreviewSizeChanged - preview size:%dx%d, orientation:%d", previewWidth, previewHeight,
                displayOrientation);
        // An orientation of 0 or 180 keeps the size and 90 or 270 swaps it. For example, 1280x720
        // at 90 becomes width 720 and height 1280.
        if (displayOrientation%180 == 0) {
            mPreviewWidth = previewWidth;
            mPreviewHeight = previewHeight;
        } else {
            mPreviewWidth = previewHeight;
            mPreviewHeight = previewWidth;
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        final int size = (width > height) ? height : width;
        // The guide square is the shorter side scaled by C.CROP_RADIUS_2x, and onLayout reuses the
        // stored size.
        mGuideViewSize = (int) (size * C.CROP_RADIUS_2x);
        int guideViewSizeSpec = MeasureSpec.makeMeasureSpec(mGuideViewSize, MeasureSpec.EXACTLY);
        measureChild(mGuideView, guideViewSizeSpec, guideViewSizeSpec);
        // Filter and timer text get the full width but exactly the guide's height, matching the
        // band onLayout gives them. The face text takes its natural height because it sits above
        // the guide.
        measureChild(mFilterView, widthMeasureSpec, guideViewSizeSpec);
        measureChild(mTimerView, widthMeasureSpec, guideViewSizeSpec);
        measureChild(mFaceView, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        measureChild(mTouchView, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = right - left;
        final int height = bottom - top;
        // Skips layout until the view has a real size, which also keeps the ratio below from
        // dividing by zero.
        if (width == 0 || height == 0) {
            return;
        }
        final double ratio = height / (double) width;
        int guideLeft = (width - mGuideViewSize) / 2;
        int guideTop;
        // Tall containers place the guide at a fixed offset of a 16:9 frame, others center it vertically
        if (ratio > 1.2833333333333332) {
            guideTop = (int) (width * 1.7777777777777777 * C.CROP_TOP);
        } else {
            // In a 1080x1080 container the ratio is 1.0, so this branch centers the guide and its
            // top is half the leftover height.
            guideTop = (int) ((height - mGuideViewSize) / 2.0);
        }
        int guideRight = guideLeft + mGuideViewSize;
        int guideBottom = guideTop + mGuideViewSize;
        // The guide fills its square; filter and countdown views span the full width within the
        // guide's vertical band.
        mGuideView.layout(guideLeft, guideTop, guideRight, guideBottom);
        mFilterView.layout(0, guideTop, width, guideBottom);
        mTimerView.layout(0, guideTop, width, guideBottom);
        mFaceView.layout(0, guideTop-mFaceView.getMeasuredHeight(), width, guideTop);
        // Lays the touch view out like the preview surface so it matches the scaled camera frame.
        // Before onPreviewSizeChanged both sizes are 0, so the ratio math yields NaN, rounds to no
        // positive offset, and the touch view just fills the overlay.
        CameraPreview.onLayoutCameraView(left, top, right, bottom, mTouchView, mPreviewWidth, mPreviewHeight);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true even while disabled keeps the touch view getting the whole gesture stream
        // and consumes it, but only an enabled view feeds the detector.
        if (isEnabled()) {
            mDetector.onTouchEvent(event);
        }
        return true;
    }

    public boolean getCameraGuideViewVisible() {
        return mGuideView.getVisibility() == VISIBLE;
    }

    public void setCameraGuideViewVisible(boolean visible) {
        mGuideView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void toggleCameraGuideView() {
        if (mGuideView.getVisibility() == VISIBLE) {
            ViewUtil.fadeOut(mGuideView, mShortAnimationTime);
        } else {
            ViewUtil.fadeIn(mGuideView, mShortAnimationTime);
        }
    }

    public boolean isCameraGuideVisible() {
        return (mGuideView.getVisibility() == VISIBLE);
    }

    public RectF getCameraGuideViewRect(int surfaceWidth, int surfaceHeight, int rotation) {
        return getGuideViewRect(getWidth(), getHeight(), surfaceWidth, surfaceHeight, mGuideView.getLeft(),
                mGuideView.getTop(), mGuideView.getRight(), mGuideView.getBottom(), rotation);
    }

    private RectF getGuideViewRect(int containerWidth, int containerHeight, int surfaceWidth, int surfaceHeight,
                                   int guideLeft, int guideTop, int guideRight, int guideBottom, int rotation) {
        final int gw = guideRight - guideLeft;
        final int gh = guideBottom - guideTop;
        int left = guideLeft, top = guideTop, right = guideRight, bottom = guideBottom;
        // At 90 the distance from the container's bottom becomes left, and width and height swap.
        // For example, a 1080x1920 container with guide 100,300 to 980,1180 gives 740,100 to
        // 1620,980.
        if (rotation == 90) {
            left = containerHeight - guideBottom;
            top = guideLeft;
            right = left + gh;
            bottom = top + gw;
        } else if (rotation == 180) {
            left = containerWidth - guideRight;
            top = containerHeight - guideBottom;
            right = left + gw;
            bottom = top + gh;
        } else if (rotation == 270) {
            left = guideTop;
            top = containerWidth - guideRight;
            right = left + gh;
            bottom = top + gw;
        }
        RectF guideRect = new RectF(left, top, right, bottom);
        // One uniform scale from container width to surface width. For example, surface width 720
        // against 1080 gives 2/3, so a left of 740 maps to about 493.3.
        float ratio = surfaceWidth / (float) containerWidth;
        Matrix matrix = new Matrix();
        matrix.setScale(ratio, ratio);
        matrix.mapRect(guideRect);
        return guideRect;
    }

    public void resetMessageView() {
        // Only visibility is set here; the filter view's alpha stays wherever its animation last
        // left it.
        mFilterView.setVisibility(VISIBLE);
        hideFaceMessage();
    }

    public void showFaceMessage(@StringRes int msgResId) {
        mFaceView.setText(msgResId);
        mFaceView.setVisibility(VISIBLE);
        mFaceAnimator.start();
    }

    public void hideFaceMessage() {
        mFaceView.setVisibility(GONE);
        mFaceAnimator.cancel();
    }

    public void showTimerMessage(int number) {
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale. The zoom then runs
        // between the two sizes read in init.
        mTimerView.setText(String.format(Locale.ENGLISH, "%d", number));
        ViewUtil.textZoomFadeOut(mTimerView, mMediumAnimationTime, mTimerMessageStartTextSize,
                mTimerMessageEndTextSize);
    }

    public void showFilterMessage(String filterName) {
        mFilterView.setText(filterName);
        mFilterView.setVisibility(VISIBLE);
        // The set fades the name in, holds, then fades it out, leaving the view VISIBLE at alpha
        // 0.
        mFilterAnimator.start();
    }

    public void setActionListener(OnActionListener listener) {
        mActionListener = listener;
    }

    private boolean onPreviewSingleTapUp(MotionEvent e) {
        if (mActionListener != null) {
            mActionListener.onPreviewTapUp((int) e.getX(), (int) e.getY());
        }
        return true;
    }

    private boolean onPreviewFling(MotionEvent e1, MotionEvent e2) {
        boolean result = false;
        if (mActionListener != null) {
            // Start x minus end x, so a positive value means the finger moved left. For example,
            // 900 to 500 gives 400, at least 300, so FLING_TO_LEFT; 900 to 1150 gives -250, which
            // is too short, and false is returned.
            float diffX = e1.getX() - e2.getX();
            if (Math.abs(diffX) < SWIPE_MIN_DISTANCE) {
                // Swipe was too short
            } else if (diffX > 0) {
                mActionListener.onPreviewFling(FLING_TO_LEFT);
                result = true;
            } else {
                mActionListener.onPreviewFling(FLING_TO_RIGHT);
                result = true;
            }
        }
        // Also false when no listener is set; vertical travel and fling velocity are ignored.
        return result;
    }

    /**
     * Touch view size, which onLayoutCameraView sets to the scaled preview frame; it can extend
     * past this overlay and is 0 before the first layout.
     */
    public int getPreviewFrameWidth() {
        return mTouchView.getWidth();
    }

    public int getPreviewFrameHeight() {
        return mTouchView.getHeight();
    }

    public interface OnActionListener {

        void onPreviewTapUp(int x, int y);

        void onPreviewFling(int direction);
    }

    private class PreviewGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return onPreviewSingleTapUp(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return onPreviewFling(e1, e2);
        }

    }
}
