/*
 * Builds a muxer wrapper, a video encoder and, when audio is requested, an audio encoder, then
 * passes each prepare, start and stop call on to the encoders. The muxer wrapper is told how many
 * encoders to expect, so it starts only once each of them has called start, and it stops once they
 * have all stopped. Muxer start and stop and video progress come back as messages to a handler on
 * the given looper, which turns them into listener callbacks. Calls should go constructor,
 * prepare, startRecording, then stopRecording or cancelRecording; getSurface gives null until
 * prepare has made the encoder's input surface.
 */
package com.kakao.selka.encoder;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

/**
 * Helper class to combine video frame from surface encoder and audio frame from
 * AudioRecord to write on to mediamuxer.
 */
public class MediaRecorder {

    public static final String VIDEO_MIME_TYPE = "video/avc"; // H.264 Advanced Video Coding
    public static final int VIDEO_FRAME_RATE = 30;
    /**
     * Bits per pixel per frame; MediaVideoEncoder multiplies it by the frame rate and the frame
     * area to get the encoder bit rate.
     */
    public static final float VIDEO_BPP = 0.25f;
    public static final int VIDEO_IFRAME_INTERVAL = 1;   // 1 second between I-frames

    public static final String AUDIO_MIME_TYPE = "audio/mp4a-latm"; // AAC
    public static final int AUDIO_SAMPLE_RATE = 44100;   // 44.1[KHz] is only setting guaranteed to be available on all devices.
    public static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    public static final int AUDIO_CHANNEL_COUNT = 1;
    public static final int AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    public static final int AUDIO_AAC_PROFILE = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
    public static final int AUDIO_BIT_RATE = 128000;

    public static final int MUXER_FORMAT = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;

    /**
     * These codes are sent by MediaMuxerWrapper and switched on in MainHandler.handleMessage, so
     * the three values must stay distinct.
     */
    public static final int MSG_STARTED = 1;
    public static final int MSG_PROGRESS = MSG_STARTED + 1;
    public static final int MSG_STOPPED = MSG_PROGRESS + 1;

    private final String mOutputPath;
    private final MainHandler mHandler;
    private final int mWidth;
    private final int mHeight;
    private final int mDeviceOrientation;

    private MediaMuxerWrapper mMediaMuxer; // API >= 18
    private MediaVideoEncoder mVideoEncoder;
    private MediaAudioEncoder mAudioEncoder;

    /**
     * Constructor
     * 
     * @param outputPath
     * @param isRecordAudio
     */
    public MediaRecorder(final String outputPath, final int width, final int height, final int devicdOrientation,
            final boolean isRecordAudio, final Looper looper, final MediaRecorderListener listener) throws IOException {
        mOutputPath = outputPath;
        mWidth = width;
        mHeight = height;
        mDeviceOrientation = devicdOrientation;

        mHandler = new MainHandler(outputPath, width, height, devicdOrientation, isRecordAudio, looper, listener);

        // The count is 2 with audio and 1 without, and it must match the number of encoders
        // created below, because the muxer starts only after that many start calls.
        mMediaMuxer = new MediaMuxerWrapper(mOutputPath, MUXER_FORMAT, (isRecordAudio ? 2 : 1), mHandler);
        mVideoEncoder = new MediaVideoEncoder(mMediaMuxer, width, height);
        if (isRecordAudio) {
            mAudioEncoder = new MediaAudioEncoder(mMediaMuxer);
        }
    }

    /**
     * Prepares video first, then audio if present; prepare must finish before getSurface can
     * return the video encoder's input surface.
     */
    public void prepare() throws IOException {
        mVideoEncoder.prepare();
        if (mAudioEncoder != null) {
            mAudioEncoder.prepare();
        }
    }

    public void startRecording() {
        mVideoEncoder.startRecording();
        if (mAudioEncoder != null) {
            mAudioEncoder.startRecording();
        }
    }

    public void stopRecording() {
        mVideoEncoder.stopRecording();
        if (mAudioEncoder != null) {
            mAudioEncoder.stopRecording();
        }
    }

    /**
     * The cancel flag is set before stopping, so that the stop message, which the looper handles
     * later, is reported as a cancel instead of a finished recording.
     */
    public void cancelRecording() {
        mHandler.setCancel();
        stopRecording();
    }

    public MediaVideoEncoder getVideoEncoder() {
        return mVideoEncoder;
    }

    /**
     * @return the outputPath
     */
    public String getOutputPath() {
        return mOutputPath;
    }

    /**
     * @return the width
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * @return the height
     */
    public int getHeight() {
        return mHeight;
    }

    public Surface getSurface() {
        return mVideoEncoder == null ? null : mVideoEncoder.getSurface();
    }

    /**
     * Passes the frame notice to the video encoder; call it each time a frame has been drawn to
     * the surface.
     */
    public void videoFrameAvailable() {
        if (mVideoEncoder != null) {
            mVideoEncoder.frameAvailableSoon();
        }
    }

    /** 메인쓰레드 핸들러 **/
    private static class MainHandler extends Handler {

        private final String path;
        private final int width;
        private final int height;
        private final int deviceOrientation;
        private final boolean isRecordAudio;
        private final MediaRecorderListener listener;
        /**
         * Volatile because setCancel runs on the caller's thread while handleMessage reads it on
         * the looper's thread.
         */
        private volatile boolean cancel;

        public MainHandler(final String path, final int width, final int height,
                final int deviceOrientation, final boolean isRecordAudio, Looper looper, final MediaRecorderListener listener) {
            super(looper);
            this.path = path;
            this.width = width;
            this.height = height;
            this.deviceOrientation = deviceOrientation;
            this.isRecordAudio = isRecordAudio;
            this.listener = listener;
            cancel = false;
        }

        public void setCancel() {
            cancel = true;
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_STARTED:
                    if (listener != null) {
                        listener.onStarted();
                    }
                    break;
                case MSG_PROGRESS:
                    if (listener != null) {
                        // The message object is the boxed presentation time in microseconds of a
                        // video sample, unboxed here for the listener.
                        listener.onProgress((Long) msg.obj);
                    }
                    break;
                case MSG_STOPPED:
                    if (listener != null) {
                        // A stop counts as a cancel when cancelRecording ran or no output file
                        // exists at the path; otherwise the listener gets the path together with
                        // the size, orientation and audio flag captured at construction.
                        if (cancel || !(new File(path).exists())) {
                            listener.onCancelled(path);
                        } else {
                            listener.onStopped(path, width, height, deviceOrientation, isRecordAudio);
                        }
                    }
                    break;
                default:
                    // Nothing to do.
            }
        }
    }
}
