/* Stand-in for the Kakao digital-item SDK (not served): an ImageView that plays an animated WebP through the project's WebpImage. */
package com.kakao.digitalitem.image.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.kakao.fotocell.webplibrary.WebpImage;

import java.nio.ByteOrder;

/**
 * Frames are decoded on the main thread, one per tick, and only run while the view is attached.
 * The image plays its own loop count (0 = forever), but at least the minimum loop count; after
 * the last loop the last frame stays.
 */
public class AnimatedItemImageView extends ImageView {

    /**
     * Frames of 10 ms or less are shown for this long, as browsers do.
     */
    private static final int SHORT_FRAME_DURATION_MS = 100;

    private WebpImage mImage;
    private Bitmap mCanvas;
    private int mFrameNumber;
    private int mLoopsPlayed;
    private int mMinLoopCount = 1;

    private final Runnable mNextFrame = new Runnable() {
        @Override
        public void run() {
            showNextFrame();
        }
    };

    public AnimatedItemImageView(Context context) {
        super(context);
    }

    public AnimatedItemImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedItemImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMinLoopCount(int minLoopCount) {
        mMinLoopCount = minLoopCount;
    }

    /**
     * Shows the image from its first frame; null stops and clears the view. A replaced image is
     * released.
     */
    public void setAnimatedImage(WebpImage image) {
        removeCallbacks(mNextFrame);
        if (mImage != null && mImage != image) {
            mImage.release();
        }
        mImage = image;
        mFrameNumber = 0;
        mLoopsPlayed = 0;
        mCanvas = null;
        if (image == null) {
            setImageDrawable(null);
            return;
        }
        image.updateAccDurations();
        mCanvas = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        showNextFrame();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleNextFrame();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mNextFrame);
        super.onDetachedFromWindow();
    }

    private void showNextFrame() {
        if (mImage == null || mImage.getFrameCount() == 0) {
            return;
        }
        int next = mFrameNumber + 1;
        if (next > mImage.getFrameCount()) {
            mLoopsPlayed++;
            next = 1;
        }
        if (!mImage.decode(next)) {
            return;
        }
        int[] pixels = toArgb(mImage.getFrame(next).getFrame());
        mCanvas.setPixels(pixels, 0, mImage.getWidth(), 0, 0, mImage.getWidth(), mImage.getHeight());
        mFrameNumber = next;
        setImageBitmap(mCanvas);
        invalidate();
        scheduleNextFrame();
    }

    private void scheduleNextFrame() {
        removeCallbacks(mNextFrame);
        if (mImage == null || mFrameNumber == 0 || mImage.getFrameCount() < 2
                || !isAttachedToWindow()) {
            return;
        }
        if (mFrameNumber == mImage.getFrameCount() && isLastLoop()) {
            return;
        }
        int[] accDurations = mImage.getAccDurations();
        int duration = accDurations[mFrameNumber - 1]
                - (mFrameNumber > 1 ? accDurations[mFrameNumber - 2] : 0);
        postDelayed(mNextFrame, duration > 10 ? duration : SHORT_FRAME_DURATION_MS);
    }

    private boolean isLastLoop() {
        int loopCount = mImage.getLoopCount();
        if (loopCount == 0) {
            return false;
        }
        return mLoopsPlayed + 1 >= Math.max(loopCount, mMinLoopCount);
    }

    /**
     * The decoder's pixels are RGBA bytes read as ints in native byte order; the bitmap wants
     * ARGB ints.
     */
    private static int[] toArgb(int[] rgba) {
        int[] argb = new int[rgba.length];
        boolean littleEndian = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
        for (int i = 0; i < rgba.length; i++) {
            int p = rgba[i];
            argb[i] = littleEndian
                    ? (p & 0xFF00FF00) | ((p & 0xFF) << 16) | ((p >>> 16) & 0xFF)
                    : (p >>> 8) | (p << 24);
        }
        return argb;
    }
}
