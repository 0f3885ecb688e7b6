package com.kakao.selka.encoder;

import android.media.MediaCodec;

import com.kakao.selka.util.L;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Base of the recording encoders. Subclasses create and start mEncoder in prepare(). From
 * startRecording() on, a thread of this encoder drains the codec output into the muxer each time
 * frameAvailableSoon() is called. stopRecording() makes that thread signal end of stream, drain
 * the rest and release the codec.
 */
public abstract class MediaEncoder implements Runnable {

    /**
     * Dequeue timeout in microseconds, which is 10 ms.
     */
    protected static final int TIMEOUT_USEC = 10000;
    /**
     * Empty dequeues in a row (about 1 s) after which waiting gives up: for a free input buffer,
     * or, after end of stream, for the codec's end-of-stream buffer.
     */
    private static final int MAX_RETRY = 100;

    private static long sPrevPTUs = 0;

    private final Object mSync = new Object();
    /**
     * Serializes input: the audio thread feeds data while the encoder thread may queue end of
     * stream or release the codec.
     */
    private final Object mInputSync = new Object();
    private final MediaMuxerWrapper mMuxer;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    protected MediaCodec mEncoder;
    /**
     * True once end of stream has been queued to the codec input.
     */
    protected volatile boolean mIsEOS;

    private volatile boolean mIsCapturing;
    private boolean mRequestStop;
    private int mRequestDrain;
    private boolean mMuxerStarted;
    private int mTrackIndex;
    private long mPrevOutputPTUs;
    private Thread mThread;

    public MediaEncoder(MediaMuxerWrapper muxer) {
        mMuxer = muxer;
    }

    /**
     * Resets the recording state. Subclasses call this first, then create and start mEncoder.
     */
    protected void prepare() throws IOException {
        synchronized (mSync) {
            mIsEOS = false;
            mIsCapturing = false;
            mRequestStop = false;
            mRequestDrain = 0;
            mMuxerStarted = false;
            mTrackIndex = -1;
            mPrevOutputPTUs = 0;
        }
    }

    void startRecording() {
        synchronized (mSync) {
            if (mThread != null) {
                return;
            }
            mIsCapturing = true;
            mRequestStop = false;
            mThread = new Thread(this, getClass().getSimpleName());
            mThread.start();
        }
    }

    /**
     * Returns at once. The end of stream, the last drain and the release run on the encoder
     * thread.
     */
    void stopRecording() {
        synchronized (mSync) {
            if (!mIsCapturing || mRequestStop) {
                return;
            }
            mRequestStop = true;
            // Input sources such as AudioRecorder stop feeding as soon as this turns false.
            mIsCapturing = false;
            mSync.notifyAll();
        }
    }

    public boolean isCapturing() {
        return mIsCapturing;
    }

    /**
     * Asks the encoder thread to drain the output once more.
     *
     * @return false when not recording
     */
    public boolean frameAvailableSoon() {
        synchronized (mSync) {
            if (!mIsCapturing || mRequestStop) {
                return false;
            }
            mRequestDrain++;
            mSync.notifyAll();
        }
        return true;
    }

    @Override
    public void run() {
        while (true) {
            final boolean requestStop;
            final boolean requestDrain;
            synchronized (mSync) {
                requestStop = mRequestStop;
                requestDrain = mRequestDrain > 0;
                if (requestDrain) {
                    mRequestDrain--;
                }
            }

            if (requestStop) {
                // Output drained first frees the codec buffers the end-of-stream input needs.
                drain();
                signalEndOfInputStream();
                drain();
                release();
                break;
            }

            if (requestDrain) {
                drain();
            } else {
                synchronized (mSync) {
                    try {
                        if (!mRequestStop && mRequestDrain == 0) {
                            mSync.wait();
                        }
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }
        L.d("MediaEncoder:run - %s finished", getClass().getSimpleName());
    }

    /**
     * Queues end of stream on the codec input.
     */
    protected void signalEndOfInputStream() {
        encode(null, 0, getPTUs());
    }

    /**
     * Copies length bytes from buffer into a codec input buffer with the given timestamp. A null
     * buffer queues end of stream instead. Blocks until the codec has a free input buffer.
     */
    protected void encode(ByteBuffer buffer, int length, long presentationTimeUs) {
        synchronized (mInputSync) {
            if (mEncoder == null || mIsEOS) {
                return;
            }
            final ByteBuffer[] inputBuffers = mEncoder.getInputBuffers();
            for (int retry = 0; retry <= MAX_RETRY; retry++) {
                // Data that arrives after the stop is dropped; end of stream still goes in.
                if (buffer != null && !mIsCapturing) {
                    return;
                }
                final int index = mEncoder.dequeueInputBuffer(TIMEOUT_USEC);
                if (index >= 0) {
                    if (buffer == null) {
                        mEncoder.queueInputBuffer(index, 0, 0, presentationTimeUs,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        mIsEOS = true;
                    } else {
                        final ByteBuffer inputBuffer = inputBuffers[index];
                        inputBuffer.clear();
                        inputBuffer.put(buffer);
                        mEncoder.queueInputBuffer(index, 0, length, presentationTimeUs, 0);
                    }
                    return;
                }
            }
            L.w("MediaEncoder:encode - %s no input buffer, eos:%b", getClass().getSimpleName(), buffer == null);
        }
    }

    /**
     * Moves every available output buffer to the muxer. Without end of stream it returns at the
     * first empty dequeue; after end of stream it waits for the codec's end-of-stream buffer.
     */
    private void drain() {
        if (mEncoder == null) {
            return;
        }
        ByteBuffer[] outputBuffers = mEncoder.getOutputBuffers();
        int retry = 0;
        while (true) {
            final int index = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!mIsEOS || ++retry > MAX_RETRY) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = mEncoder.getOutputBuffers();
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The format carries the codec config data, so the track is added now.
                if (mMuxerStarted) {
                    L.w("MediaEncoder:drain - %s format changed twice", getClass().getSimpleName());
                    continue;
                }
                mTrackIndex = mMuxer.addTrack(mEncoder.getOutputFormat());
                mMuxerStarted = true;
                if (!mMuxer.start()) {
                    // The muxer starts when the last encoder has added its track.
                    synchronized (mMuxer) {
                        while (!mMuxer.isStarted() && !isStopRequested()) {
                            try {
                                mMuxer.wait(100);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                    }
                }
            } else if (index >= 0) {
                retry = 0;
                final ByteBuffer encodedData = outputBuffers[index];
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Already handed to the muxer with the track format.
                    mBufferInfo.size = 0;
                }
                if (mBufferInfo.size != 0 && mMuxerStarted) {
                    // The muxer needs non-decreasing timestamps per track.
                    if (mBufferInfo.presentationTimeUs < mPrevOutputPTUs) {
                        mBufferInfo.presentationTimeUs = mPrevOutputPTUs;
                    }
                    encodedData.position(mBufferInfo.offset);
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                    mPrevOutputPTUs = mBufferInfo.presentationTimeUs;
                }
                mEncoder.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    private boolean isStopRequested() {
        synchronized (mSync) {
            return mRequestStop;
        }
    }

    /**
     * Stops and releases the codec, then tells the muxer this encoder is done if it had started
     * it.
     */
    protected void release() {
        mIsCapturing = false;
        synchronized (mInputSync) {
            if (mEncoder != null) {
                try {
                    mEncoder.stop();
                    mEncoder.release();
                } catch (Exception e) {
                    L.e("MediaEncoder:release - codec", e);
                }
                mEncoder = null;
            }
        }
        if (mMuxerStarted) {
            mMuxerStarted = false;
            try {
                mMuxer.stop();
            } catch (Exception e) {
                L.e("MediaEncoder:release - muxer", e);
            }
        }
    }

    /**
     * Presentation time in microseconds on the monotonic clock, the clock of the frames that
     * reach the video encoder's input surface. It never goes below the previous value.
     */
    static synchronized long getPTUs() {
        long result = System.nanoTime() / 1000L;
        if (result < sPrevPTUs) {
            result = sPrevPTUs;
        }
        sPrevPTUs = result;
        return result;
    }
}
