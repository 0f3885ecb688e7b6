package com.kakao.selka.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.text.TextUtils;

import com.kakao.selka.util.L;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class is the contact point between MediaMuxer(system API) and
 * MediaEncoder(original MediaCodec wrapper class).
 */
public class MediaMuxerWrapper {

    private final String mOutputPath;
    private final MediaMuxer mMediaMuxer; // API >= 18
    private final Handler mHandler;
    // Number of encoder registered
    private int mEncoderCount;
    // Number of encoder which notified of start from encoder
    private int mStatredCount;
    // Is muxer started?
    private boolean mIsStarted;
    // Video track index from video encoder
    private int mVideoTrackIndex;

    /**
     * Constructor
     * 
     * @throws IOException
     */
    public MediaMuxerWrapper(final String outputPath, final int format, final int encoderCount, final Handler handler) throws IOException {
        mOutputPath = outputPath;
        mMediaMuxer = new MediaMuxer(mOutputPath, format);
        mHandler = handler;
        mVideoTrackIndex = -1;
        mEncoderCount = encoderCount;
        mStatredCount = 0;
        mIsStarted = false;
    }

    public synchronized boolean isStarted() {
        return mIsStarted;
    }

    /**
     * Called from encoder, notify from encoder that encoder is ready to record
     * 
     * @return boolean - true if Muxer was already started.
     */
    /*package*/synchronized boolean start() {
        // Each registered encoder calls this once it is ready. The muxer starts only on the call
        // that brings the count up to the encoder total. With audio and video the total is 2, so
        // the second call starts it. With a total of 0 it never starts.
        mStatredCount++;
        if ((mEncoderCount > 0) && (mStatredCount == mEncoderCount)) {
            mMediaMuxer.start();
            mIsStarted = true;
            mHandler.sendEmptyMessage(MediaRecorder.MSG_STARTED);
            // Wakes any thread waiting on this object's monitor for the muxer to start.
            notifyAll();
        }
        return mIsStarted;
    }

    /**
     * Called from encoder, notify from encoder that encoder is stopping
     * recording
     */
    /*package*/synchronized void stop() {
        mStatredCount--;
        // The muxer is stopped and released once every started encoder has called stop. A released
        // MediaMuxer cannot be started again, so this wrapper is single-use.
        if ((mEncoderCount > 0) && (mStatredCount <= 0)) {
            mMediaMuxer.stop();
            mMediaMuxer.release();
            mIsStarted = false;
            mHandler.sendEmptyMessage(MediaRecorder.MSG_STOPPED);
        }
    }

    /**
     * Add a track with the given format to the muxer.
     * This is called from encoder.
     * 
     * @param format output format of MediaVideoEncoder or MediaAudioEncoder
     * @return index of the added track
     */
    /*package*/synchronized int addTrack(final MediaFormat format) {
        // MediaMuxer accepts tracks only before start, so every encoder must add its track before
        // the last start() call.
        if (mIsStarted) {
            throw new IllegalStateException("muxer already started");
        }
        final int track = mMediaMuxer.addTrack(format);
        // Any MIME type containing "video" marks the track whose timestamps drive progress
        // messages.
        if (TextUtils.indexOf(format.getString(MediaFormat.KEY_MIME), "video") != -1) {
            L.d("video track index: %d", track);
            mVideoTrackIndex = track;
        }
        return track;
    }

    /**
     * Write encoded data to muxer.
     * This is called from encoder.
     */
    /*package*/synchronized void writeSampleData(final int trackIndex, final ByteBuffer byteBuf, final MediaCodec.BufferInfo bufferInfo) {
        // Samples written before all encoders have started are dropped, not queued.
        if (mIsStarted) {
            mMediaMuxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
            // Progress is the video presentation time in microseconds. Samples with a zero or
            // negative time are not reported.
            if ((bufferInfo.presentationTimeUs > 0) && (trackIndex == mVideoTrackIndex)) {
                mHandler.sendMessage(mHandler.obtainMessage(MediaRecorder.MSG_PROGRESS,
                        Long.valueOf(bufferInfo.presentationTimeUs)));
            }
        }
    }
}
