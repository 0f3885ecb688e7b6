/*
 * Hosts one SurfaceView for the camera preview, sized to cover the whole container while keeping
 * the surface's aspect ratio, and relays its SurfaceHolder events to an outside callback.
 * createSurface and deleteSurface add and remove that child. mSurfaceCreated and mIsRemovingView
 * let deleteSurface and surfaceDestroyed agree on which of them unregisters this object from the
 * holder. The static onLayoutCameraView holds the cover-and-crop placement, and CameraOverlayView
 * also uses it for its touch area.
 */
package com.kakao.selka.camera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.kakao.selka.util.L;

public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {

    /**
     * Fixed buffer size set in createSurface, and the aspect ratio used for measuring and layout.
     */
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private SurfaceView mSurfaceView;

    private SurfaceHolder.Callback mHolderCallback;

    private boolean mSurfaceCreated;
    /**
     * Set while a removal is pending, so surfaceDestroyed knows to unregister this callback.
     */
    private boolean mIsRemovingView;

    public CameraPreview(Context context) {
        super(context);
        init();
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        L.d("CameraPreview:init");
        mIsRemovingView =false;
    }

    public void createSurface(int surfaceWidth, int surfaceHeight) {
        L.d("CameraPreview:createSurface - surface already created:%b, surface size:%dx%d", mSurfaceView != null,
                surfaceWidth, surfaceHeight);
        // Only the first call has an effect; later sizes are ignored until deleteSurface clears
        // the view.
        if (mSurfaceView == null) {
            mSurfaceWidth = surfaceWidth;
            mSurfaceHeight = surfaceHeight;
            mSurfaceView = new SurfaceView(getContext());
            mSurfaceView.getHolder().setFixedSize(mSurfaceWidth, mSurfaceHeight);
            mSurfaceView.getHolder().addCallback(this);
            addView(mSurfaceView);
        }
    }

    public void deleteSurface() {
        L.d("CameraPreview:deleteSurface - surface created:%b, surfaceView is null:%b", mSurfaceCreated, mSurfaceView == null);
        if (mSurfaceView != null) {
            mIsRemovingView = true;
            removeView(mSurfaceView);
            // If the surface was never created, no surfaceDestroyed will come, so the callback is
            // removed here. Otherwise the destroy caused by the removal unregisters it.
            if (!mSurfaceCreated && mSurfaceView.getHolder() != null) {
                mSurfaceView.getHolder().removeCallback(this);
                mIsRemovingView = false;
            }
            mSurfaceView = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mSurfaceView != null && indexOfChild(mSurfaceView) != -1) {
            final int containerWidth = MeasureSpec.getSize(widthMeasureSpec);
            final int containerHeight = MeasureSpec.getSize(heightMeasureSpec);
            final double containerRatio = containerHeight / (double) containerWidth;
            final double surfaceRatio = mSurfaceHeight / (double) mSurfaceWidth;
            int width = containerWidth;
            int height = containerHeight;
            // The relatively short side is stretched so the surface covers the container. A
            // 480x640 surface in a 1080x1920 container has ratios 1.333 < 1.777, so height stays
            // 1920 and width becomes 480*3 = 1440.
            if (containerRatio > surfaceRatio) {
                width = (int) Math.round(mSurfaceWidth * (containerHeight / (double) mSurfaceHeight));
            } else {
                height = (int) Math.round(mSurfaceHeight * (containerWidth / (double) mSurfaceWidth));
            }
            int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            mSurfaceView.measure(widthSpec, heightSpec);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        L.d("CameraPreview:onLayout - changed:%b, frame:%d,%d,%d,%d, surface created:%b, surface: %dx%d", changed, l, t,
                r, b, (mSurfaceView != null), mSurfaceWidth, mSurfaceHeight);
        if (mSurfaceView != null && indexOfChild(mSurfaceView) != -1) {
            onLayoutCameraView(l, t, r, b, mSurfaceView, mSurfaceWidth, mSurfaceHeight);
        }
    }

    public static void onLayoutCameraView(int containerLeft, int containerTop, int containerRight,
                                      int containerBottom, View camereaView, int surfaceWidth, int surfaceHeight) {
        final int width = containerRight - containerLeft;
        final int height = containerBottom - containerTop;
        final double containerRatio = height / (double) width;
        final double surfaceRatio = surfaceHeight / (double) surfaceWidth;
        int dx = 0;
        int dy = 0;
        // Same cover rule as onMeasure, expressed as overflow: dx is extra width and dy is extra
        // height.
        if (containerRatio > surfaceRatio) {
            dx = (int) Math.round(surfaceWidth * (height / (double) surfaceHeight)) - width;
        } else {
            dy = (int) Math.round(surfaceHeight * (width / (double) surfaceWidth)) - height;
        }
        int l = containerLeft;
        int t = containerTop;
        int r = containerRight;
        int b = containerBottom;
        // Extra width is split evenly, centering the view; with 1440 wide in 1080, dx 360 places
        // it from -180 to 1260. An odd dx such as 361 still moves each side by only 180.
        if (dx > 0) {
            l = containerLeft - dx / 2;
            r = containerRight + dx / 2;
        } else if (dy > 0) {
            // Extra height is all added below, keeping the top edge; a 720x1280 surface in a
            // 1080x1080 container gives dy 840.
            b = containerBottom + dy;
        }
        camereaView.layout(l, t, r, b);
        L.d("CameraPreview:onLayoutCameraView - container:%d,%d,%d,%d, target size:%dx%d, layout:%d,%d,%d,%d, view size:%dx%d",
                containerLeft, containerTop, containerRight, containerBottom, surfaceWidth, surfaceHeight, l, t, r, b,
                camereaView.getWidth(), camereaView.getHeight());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        L.d("CameraPreview:surfaceCreated");
        mSurfaceCreated = true;
        // Forwards only after the flag is updated; with no callback set, events are just tracked.
        if (mHolderCallback != null) {
            mHolderCallback.surfaceCreated(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        L.d("CameraPreview:surfaceChanged - surface size:%dx%d, view size:%dx%d", width, height,
                mSurfaceView.getWidth(), mSurfaceView.getHeight());
        if (mHolderCallback != null) {
            mHolderCallback.surfaceChanged(holder, format, width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        L.d("CameraPreview:surfaceDestroyed");
        mSurfaceCreated = false;
        if (mHolderCallback != null) {
            mHolderCallback.surfaceDestroyed(holder);
        }
        // Unregistering after forwarding completes a deleteSurface that happened while the surface
        // existed.
        if(mIsRemovingView) {
            holder.removeCallback(this);
            mIsRemovingView = false;
        }
    }

    public void setHolderCallback(SurfaceHolder.Callback callback) {
        mHolderCallback = callback;
    }

    public SurfaceHolder getSurfaceHolder() {
        // Null when no surface has been created or after deleteSurface.
        return (mSurfaceView != null) ? mSurfaceView.getHolder() : null;
    }

    public int getSurfaceWidth() {
        // Returns the last size requested, which remains after deleteSurface.
        return mSurfaceWidth;
    }

    public int getSurfaceHeight() {
        return mSurfaceHeight;
    }
}
