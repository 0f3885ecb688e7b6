/*
 * Holds one animated WebP sticker for GL drawing and picks which frame to show for a given
 * playback time. A StickerWebpFrameDecodingTask started in the constructor buffers frames in the
 * background. start, stop and release resume, pause and stop it. A time span is first mapped to a
 * frame through the accumulated frame durations, and the decoding task may then replace it with a
 * frame it has buffered. getFrame decodes that frame into the shared texture. Subclasses supply
 * the drawing matrix.
 */
package com.kakao.selka.camera.sticker;

import com.kakao.fotocell.webplibrary.WebpImage;
import com.kakao.fotolab.corinne.gl.GLTexture;
import com.kakao.selka.camera.sticker.model.StickerActionType;
import com.kakao.selka.camera.sticker.model.StickerItem;
import com.kakao.selka.camera.sticker.model.StickerType;
import com.kakao.selka.util.L;

public abstract class StickerDrawingItem {
    private final StickerWebpFrameDecodingTask mDecodingTask;

    private final WebpImage mImage;
    private GLTexture mTexture;
    private int[] mAccDurations;
    private int mCanvasWidth;
    private int mCanvasHeight;
    private int mFaceOrientation;

    private int mTotalCounter = 0;
    private int mSkipCounter = 0;
    private long mSkipCounterStart = System.currentTimeMillis();
    private int mLastFrame;

    protected final StickerItem mStickerItem;

    /**
     * Decoding starts at construction, so each instance owns a running task until release is
     * called.
     */
    public StickerDrawingItem(StickerItem stickerItem, WebpImage image) {
        mStickerItem = stickerItem;
        mImage = image;
        mAccDurations = image.getAccDurations();
        mLastFrame = -1;
        mDecodingTask = new StickerWebpFrameDecodingTask(image);
        mDecodingTask.start();
        mDecodingTask.startDecoding();
    }

    public void start() {
        mDecodingTask.resumeDecoding();
    }

    public void stop() {
        mDecodingTask.pauseDecoding();
    }

    public int getWidth() {
        return mImage.getWidth();
    }

    public int getHeight() {
        return mImage.getHeight();
    }

    public void setCanvasSize(int width, int height) {
        mCanvasWidth = width;
        mCanvasHeight = height;
    }

    public int getCanvasWidth() {
        return mCanvasWidth;
    }

    public int getCanvasHeight() {
        return mCanvasHeight;
    }

    public void setFaceOrientation(int faceOrientation) {
        mFaceOrientation = faceOrientation;
    }

    public int getFaceOrientation() {
        return mFaceOrientation;
    }

    public abstract float[] getMatrix();

    public abstract void invalidateMatrix();

    /**
     * The last accumulated duration is the end time of the final frame, which is the length of one
     * loop.
     */
    public long getTotalDuration() {
        int frameCount = mImage.getFrameCount();
        return mAccDurations[frameCount - 1];
    }

    public int getFrameCount() {
        return mImage.getFrameCount();
    }

    public GLTexture getTexture() {
        return mTexture;
    }

    /**
     * Must be set before getFrame, which decodes into this texture's name.
     */
    public void setTexture(GLTexture texture) {
        mTexture = texture;
    }

    // Binary search over accumulated frame durations for the frame shown at the given time span.
    public static int getFrameIndex(int[] accs, int span) {
        // The array must be non-empty and ascending. Each entry is the end time of its frame, so
        // frame i covers spans from accs[i-1] up to, but not including, accs[i]. With accs
        // {100,200,300} and span 150: r becomes 1, then l becomes 1, so the result is 1. A span of
        // 50 gives 0, and any span of 300 or more gives the last index.
        int l = 0;
        int r = accs.length - 1;

        if (accs[l] > span) {
            return l;
        } else if (accs[r] <= span) {
            return r;
        }

        while (l < r) {
            int m = (l + r) / 2;
            if (span < accs[m]) {
                r = m;
            } else if (span > accs[m]) {
                l = m + 1;
            } else {
                // An exact hit on an end time belongs to the next frame, e.g. span 200 gives 2.
                return m + 1;
            }
        }

        return l;
    }

    public int getFrameIndex(int span) {
        int nFrame = getFrameIndex(mAccDurations, span);

        // The decoding task may return a different index than the timed one, so callers should
        // draw the returned frame.
        int frame = mDecodingTask.getSkippedFrameIndex(nFrame);

        return frame;
    }

    public GLTexture getFrame(int index) {
        // If the frame is not buffered, the texture is left unchanged and still returned, so the
        // previous frame stays on screen and a skip is counted.
        if (mDecodingTask.isBuffered(index)) {
            boolean success = mImage.decodeToTexture(index + 1, mTexture.getName());
            if (success) {
                mLastFrame = index;
            } else {
                L.w("StickerDrawingItem:getFrame - %s decode fail: %d", mImage.getName(), index);
            }
        } else {
            mSkipCounter++;
            L.w("StickerDrawingItem:getFrame - %s skipped: %d", mImage.getName(), index);
        }

        return mTexture;
    }

    private void logSkip() {
        long t = System.currentTimeMillis();
        if (t - mSkipCounterStart > 1000) {
            L.d("skip: %s - skip:%d, toal:%d, ratio:%f ", mImage.getName(), mSkipCounter, mTotalCounter, (float) mSkipCounter / mTotalCounter);
            mSkipCounter = 0;
            mTotalCounter = 0;
            mSkipCounterStart = t;
        }
    }

    public WebpImage getImage() {
        return mImage;
    }

    public boolean isFaceItem() {
        return mStickerItem.getStickerType() == StickerType.FACE;
    }

    public StickerActionType getActionType() {
        return mStickerItem.getActionType();
    }

    public void release() {
        mDecodingTask.stopDecoding();
    }
}
