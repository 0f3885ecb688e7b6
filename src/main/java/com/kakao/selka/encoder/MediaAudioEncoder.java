package com.kakao.selka.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;

/** 오디오(마이크) 인코더 **/
public class MediaAudioEncoder extends MediaEncoder {

    public MediaAudioEncoder(MediaMuxerWrapper muxer) {
        super(muxer);
    }

    /**
     * AAC-LC, 44.1 kHz mono at 128 kbps, fed with 16-bit PCM through encode().
     */
    @Override
    protected void prepare() throws IOException {
        super.prepare();

        final MediaFormat format = MediaFormat.createAudioFormat(MediaRecorder.AUDIO_MIME_TYPE,
                MediaRecorder.AUDIO_SAMPLE_RATE, MediaRecorder.AUDIO_CHANNEL_COUNT);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaRecorder.AUDIO_AAC_PROFILE);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, MediaRecorder.AUDIO_CHANNEL);
        format.setInteger(MediaFormat.KEY_BIT_RATE, MediaRecorder.AUDIO_BIT_RATE);

        mEncoder = MediaCodec.createEncoderByType(MediaRecorder.AUDIO_MIME_TYPE);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mEncoder.start();
    }

    /**
     * The microphone thread starts after capturing is on, since it stops as soon as
     * isCapturing() is false.
     */
    @Override
    void startRecording() {
        super.startRecording();
        new AudioRecorder(this).start();
    }
}
