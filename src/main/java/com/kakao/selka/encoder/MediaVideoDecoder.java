/*
 * Decodes the first video track of a file, or of a file descriptor range, into raw output buffers
 * that are handed to a callback. The constructor opens the extractor; prepare picks the track,
 * starts a decoder configured without an output surface and reports the format; process then runs
 * a blocking loop that feeds samples and drains output until end of stream; release frees both
 * objects. The callback ends decoding early by returning false from onBufferAvailable. setCallback
 * must be called before prepare for onCodecStarted to be delivered.
 */
package com.kakao.selka.encoder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaVideoDecoder {

    /**
     * Each dequeue call waits up to 10 ms, so one loop pass blocks for at most about 20 ms when no
     * buffer is free.
     */
    protected static final int TIMEOUT_USEC = 10000;

    private MediaExtractor mExtractor;
    private MediaFormat mFormat;
    private MediaCodec mCodec;
    private MediaDecoderCallback mCallback;

    public void setCallback(MediaDecoderCallback callback) {
        this.mCallback = callback;
    }

    public MediaVideoDecoder(String path) throws IOException {
        mExtractor = new MediaExtractor();
        mExtractor.setDataSource(path);
    }

    public MediaVideoDecoder(FileDescriptor fd, long offset, long length) throws IOException {
        mExtractor = new MediaExtractor();
        mExtractor.setDataSource(fd, offset, length);
    }

    public void prepare() throws IOException {
        int index = -1;
        String mime = "";
        // Only the first track whose MIME type starts with "video" is selected; any later tracks
        // are ignored.
        for (int i = 0; i < mExtractor.getTrackCount(); i++) {
            MediaFormat format = mExtractor.getTrackFormat(i);
            mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video")) {
                mFormat = format;
                mExtractor.selectTrack(i);
                index = i;
                break;
            }
        }

        if (index == -1)
            throw new IllegalStateException("Cannot find video track");

        mCodec = MediaCodec.createDecoderByType(mime);
        mCodec.configure(mFormat, null, null, 0);
        mCodec.start();
        
        if (mCallback != null) {
            mCallback.onCodecStarted(mFormat, mime);
        }
    }

    public MediaFormat getOutputFormat() {
        return mCodec.getOutputFormat();
    }

    public MediaFormat getTrackFormat() {
        return mFormat;
    }
    
    public void process() throws IllegalStateException {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        ByteBuffer[] inputBuffers = mCodec.getInputBuffers();
        ByteBuffer[] outputBuffers = mCodec.getOutputBuffers();
        boolean inEOS = false, stopDecoding = false;

        outer: while (true) {
            if (!inEOS) {
                int inputBufferIndex = mCodec.dequeueInputBuffer(TIMEOUT_USEC);
                if (inputBufferIndex >= 0) {
                    // Once the callback has asked to stop, no more samples are read and an empty
                    // end-of-stream buffer is queued, so the decoder drains and then emits an
                    // output buffer flagged end of stream, which ends the loop.
                    if (stopDecoding) {
                        mCodec.queueInputBuffer(inputBufferIndex, 0, 0, 0L,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inEOS = true;
                    } else {
                        ByteBuffer buffer = inputBuffers[inputBufferIndex];
                        buffer.clear();

                        int sampleSize = mExtractor.readSampleData(buffer, 0);
                        long presentationTimeUs = mExtractor.getSampleTime();
                        
                        // A negative sample size ends the input. An empty
                        // end-of-stream buffer is queued instead of sample data.
                        if (sampleSize <= 0) {
                            mCodec.queueInputBuffer(inputBufferIndex, 0, 0, 0L,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inEOS = true;
                        } else {
                            mCodec.queueInputBuffer(inputBufferIndex, 0, sampleSize,
                                    presentationTimeUs, 0);
                            mExtractor.advance();
                        }
                    }
                }
            }

            int outputBufferIndex = mCodec.dequeueOutputBuffer(info, TIMEOUT_USEC);
            // These three results carry no data, so the loop restarts to keep feeding input.
            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                continue;
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // Refreshing the cached array keeps later output indices from pointing into the
                // previous buffer set.
                outputBuffers = mCodec.getOutputBuffers();
                continue;
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (mCallback != null) {
                    mCallback.onOutputFormatChanged(mCodec.getOutputFormat());
                }
                continue;
            } else if (outputBufferIndex >= 0) {
                boolean done = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                // The loop ends only here; the codec is stopped but not released, so release must
                // still be called, and this last buffer is not passed to onBufferAvailable.
                if (done) {
                    if (mCallback != null) {
                        mCallback.onEndOfStream();
                    }
                    mCodec.stop();
                    break outer;
                }

                ByteBuffer output = outputBuffers[outputBufferIndex];
                // The info object is reused by every dequeue, so a copy is passed; the buffer goes
                // back to the codec right after the callback returns, so the callback must copy
                // any data it keeps.
                if (mCallback != null && !mCallback.onBufferAvailable(output, CodecUtils.dupBufferInfo(info))) {
                    stopDecoding = true;
                }
                mCodec.releaseOutputBuffer(outputBufferIndex, false);
            }
        }
    }

    public void release() throws IllegalStateException {
        // The codec is null when prepare never reached codec creation, while the extractor always
        // exists from the constructor.
        if (mCodec != null) {
            mCodec.release();
        }
        mExtractor.release();
    }
}
