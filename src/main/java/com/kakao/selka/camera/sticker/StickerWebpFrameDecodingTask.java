/*
 * Decodes frames of one animated WebpImage ahead of playback on its own looper thread. It keeps a
 * circular window of buffered frames from mStartFrame up to, but not including, mNextFrame. After
 * the thread is started, startDecoding posts the first decode, and every decode or CONTROL message
 * ends in controlDecoding. controlDecoding posts another decode while fewer than half the buffer's
 * worth of frames lie ahead of the last requested frame. isBuffered answers from the window and
 * queues the requested frame as CONTROL, getSkippedFrameIndex maps frames onto the decoded grid
 * once mSkipFrames rises because decoding falls behind, and stopDecoding releases the image and
 * quits the looper.
 */
package com.kakao.selka.camera.sticker;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.kakao.fotocell.webplibrary.WebpImage;
import com.kakao.selka.util.L;

public class StickerWebpFrameDecodingTask extends HandlerThread {
    private static final int DECODE_FIRST_FRAME = 1;
    private static final int DECODE_NEXT_FRAME = 2;
    private static final int CONTROL = 3;
    private static final int STOP = 10;

    /**
     * Written by caller threads and read on the looper thread; starts true so nothing is decoded
     * before startDecoding.
     */
    private volatile boolean mPaused;

    private final WebpImage mImage;
    private final int mFrameCount;

    /**
     * Window bounds, written on the looper thread and read by callers in isBuffered and
     * getSkippedFrameIndex; both stay -1 until the first decode message sets them to 0.
     */
    private volatile int mStartFrame;
    private volatile int mNextFrame;

    /**
     * Frame last passed to isBuffered, or -1 when none is known; STOP resets it to -1.
     */
    private volatile int mLastRequestFrame;

    private final ConditionVariable mPreparedLock;
    private Handler mHandler;

    private int mSkipFrames;
    private long mAccDecodingTime;
    private double mAvgDecodingTime;
    private long mDecodingRequestCount;
    private double mNeededDecodingTime;

    /**
     * A skip check runs after more than mSkipCheckCount * mSkipCheckScale decodes, and the scale
     * grows by one per check, so with five or more frames the checks come after 6, then 11, then
     * 16 decodes.
     */
    private int mSkipCheckScale;
    private int mSkipCheckCount;
    private boolean mWillFullDecode;

    public StickerWebpFrameDecodingTask(WebpImage image) {
        super("StickerWebpFrameDecodingTask - " + image.getName());
        mPaused = true;
        setPriority(Thread.MAX_PRIORITY);
        setDaemon(false);
        mImage = image;

        mFrameCount = mImage.getFrameCount();

        mStartFrame = -1;
        mNextFrame = -1;
        mLastRequestFrame = -1;

        mPreparedLock = new ConditionVariable();

        mSkipFrames = 0;
        mAccDecodingTime = 0;
        mAvgDecodingTime = 0;
        mDecodingRequestCount = 0;

        // Average frame duration that decoding must keep up with: the last entry of
        // getAccDurations divided by the frame count, for example 2000 ms over 40 frames gives 50
        // ms.
        mNeededDecodingTime = (double) image.getAccDurations()[mFrameCount - 1] / mFrameCount;

        mSkipCheckScale = 1;
        mSkipCheckCount = Math.min(5, mFrameCount);

        // True when all frames fit in the image's buffer; computed once with mSkipFrames at 0 and
        // not updated when skipping starts.
        mWillFullDecode = Math.ceil((double)mFrameCount / (mSkipFrames + 1)) <= image.getBufferSize();
    }

    @Override
    protected void onLooperPrepared() {
        mHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case DECODE_FIRST_FRAME:
                        mStartFrame = 0;
                        mNextFrame = 0;

                        decodeFrame();
                        break;
                    case DECODE_NEXT_FRAME:
                        decodeFrame();
                        break;
                    case CONTROL:
                        mLastRequestFrame = (Integer) msg.obj;
                        controlDecoding();
                        break;
                    case STOP:
                        mLastRequestFrame = -1;

                        // Runs on the looper thread, so no decodeFrame can be using the image
                        // while it is released.
                        mImage.release();
                        getLooper().quit();
                        break;
                }
            }
        };
        L.d("StickerWebpFrameDecodingTask:onLooperPrepared - %s", mImage.getName());
        // Opened only after mHandler is assigned, so startDecoding sees a handler once block
        // returns true.
        mPreparedLock.open();
    }

    private void decodeFrame() {
        long start = System.currentTimeMillis();
        // A failed decode changes no counters or indices, so controlDecoding below may post the
        // same frame again.
        boolean done = mImage.decodeToBuffer(mNextFrame + 1);
        long dur = System.currentTimeMillis() - start;

        if (done) {
            mAccDecodingTime += dur;
            ++mDecodingRequestCount;
            mAvgDecodingTime = (double)mAccDecodingTime / mDecodingRequestCount;

            // With 50 ms needed and mSkipFrames 0, an average of 60 ms raises mSkipFrames to 1,
            // and the next check then allows up to 100 ms.
            if (mDecodingRequestCount > mSkipCheckCount * mSkipCheckScale) {
                ++mSkipCheckScale;

                // Decoding too slow for the playback rate: skip more frames
                if (mAvgDecodingTime > mNeededDecodingTime * (mSkipFrames + 1)) {
                    ++mSkipFrames;
                    L.d("StickerWebpFrameDecodingTask:decodeFrame - %s : increase skip frame: %d", mImage.getName(), mSkipFrames);
                    // The window restarts at the current position so it holds only frames spaced
                    // by the new skip.
                    mStartFrame = mNextFrame;
                }

                mAccDecodingTime = 0;
                mDecodingRequestCount = 0;
                mAvgDecodingTime = 0;
            }

            // With 40 frames, mNextFrame 38 and mSkipFrames 1, this gives (38 + 2) % 40 = 0.
            mNextFrame = (mNextFrame + 1 + mSkipFrames) % mFrameCount;

            int remainBufferCount = count(mStartFrame, mNextFrame, mFrameCount) / (mSkipFrames + 1);
            // Drops the oldest decoded frame once the window holds more decoded frames than the
            // buffer, stepping by the skip so mStartFrame stays on the grid.
            if (remainBufferCount > mImage.getBufferSize()) {
                mStartFrame = (mStartFrame + 1 + mSkipFrames) % mImage.getFrameCount();
            }
        }

        controlDecoding();
    }

    private void controlDecoding() {
        if (!mPaused) {
            // A single-frame image stops after the first decode, and a fully buffered image stops
            // once mNextFrame wraps back to 0.
            if (mFrameCount == 1 && mStartFrame == 0) return;
            if (mWillFullDecode && mNextFrame == 0) return;

            // Without a request, count is the whole window; with one, it is the frames ahead of
            // the requested frame, or -1 when that frame lies outside the window.
            int count = mLastRequestFrame == -1 ? count(mStartFrame, mNextFrame, mFrameCount) : room(mStartFrame, mNextFrame, mLastRequestFrame, mFrameCount);
            count = (int) Math.ceil((double)count / (mSkipFrames + 1));
            if (count < mImage.getBufferSize() / 2) {
                // When not fully decoding, a request outside the window restarts the window,
                // empty, at the requested frame.
                if (!mWillFullDecode && count < 0 && mLastRequestFrame != -1 && mLastRequestFrame != mNextFrame) {
                    mStartFrame = mNextFrame = mLastRequestFrame;
                }
                mHandler.sendMessage(Message.obtain(mHandler, DECODE_NEXT_FRAME));
            }
        }
    }

    public void startDecoding() {
        // Waits up to one second for onLooperPrepared, so start() must be called on the thread
        // first; otherwise only an error is logged.
        if (mPreparedLock.block(1000)) {
            mPaused = false;
            mHandler.sendMessage(Message.obtain(mHandler, DECODE_FIRST_FRAME));
        } else {
            L.e("StickerWebpFrameDecodingTask:startDecoding - start error");
        }
    }

    public void resumeDecoding() {
        if (mHandler != null && mPaused) {
            mPaused = false;
            mHandler.sendMessage(Message.obtain(mHandler, DECODE_NEXT_FRAME));
        }
    }

    public void pauseDecoding() {
        if (mHandler != null && !mPaused) {
            mPaused = true;
            // A decode already running still finishes, but its controlDecoding sees mPaused and
            // posts nothing more.
            mHandler.removeMessages(DECODE_FIRST_FRAME);
            mHandler.removeMessages(DECODE_NEXT_FRAME);
            mHandler.removeMessages(CONTROL);
        }
    }

    public boolean isPaused() {
        return mPaused;
    }

    public void stopDecoding() {
        L.d("StickerWebpFrameDecodingTask:stopDecoding:%s, run:%b", mImage.getName(), mHandler != null);
        if (mHandler == null) {
            // The looper never ran, so the image is released directly on the calling thread.
            mImage.release();
        } else {
            pauseDecoding();
            // Placed at the front so STOP runs before any message still queued.
            mHandler.sendMessageAtFrontOfQueue(Message.obtain(mHandler, STOP));
        }
    }

    public boolean isBuffered(int frame) {
        boolean buffered = false;

        // Returns false while no handler exists or before the first decode message has run.
        if (mHandler != null && mNextFrame >= 0) {
            buffered = between(mStartFrame, mNextFrame, mFrameCount, frame);
            // Pending control and decode messages are replaced by one CONTROL carrying this frame,
            // so decoding follows the latest request.
            mHandler.removeMessages(CONTROL);
            mHandler.removeMessages(DECODE_NEXT_FRAME);
            mHandler.sendMessage(Message.obtain(mHandler, CONTROL, frame));
        }

        return buffered;
    }

    public int getSkippedFrameIndex(int frame) {
        int skip = mSkipFrames + 1;
        int count = frame - mStartFrame;
        if (count < 0) {
            count += mFrameCount;
        }

        // Rounds down onto the decoded grid that starts at mStartFrame: with mStartFrame 3 and
        // mSkipFrames 1, frame 8 gives count 5, 5 / 2 * 2 = 4, so frame 7.
        return (mStartFrame + count / skip * skip) % mFrameCount;
    }

    private boolean between(int start, int end, int max, int frame) {
        boolean between = true;
        if (mWillFullDecode && start == end) {
            // every frame is buffered once the whole image has been decoded
        } else if (start == end) {
            between = false;
        } else if (start < end) {
            between = frame >= start && frame < end;
        } else {
            // A wrapped window, for example start 35 and end 5 of 40, covers frames 35 to 39 and 0
            // to 4.
            boolean under = frame >= start && frame < max;
            boolean high = frame < end && frame >= 0;

            between = under || high;
        }

        return between;
    }

    private int count(int start, int end, int max) {
        // Window length with wrap-around: start 35, end 5, max 40 gives 10; equal bounds give 0.
        return start > end ? max - start + end : end - start;
    }

    /**
     * Frames from the requested frame to the window end: with start 30, end 5 and max 40, frame 35
     * gives 10 and frame 2 gives 3, but frame 20 lies outside and gives -1.
     */
    private int room(int start, int end, int frame, int max) {
        int room;
        if (start < end) {
            room = frame >= start ? end - frame : -1;
        } else if (start > end) {
            room = frame >= start ? max - frame + end : frame < end ? end - frame : -1;
        } else {
            room = start == frame ? 0 : -1;
        }

        return room;
    }
}
