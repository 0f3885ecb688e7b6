package com.kakao.selka.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Events of MediaVideoDecoder, all called on the decoding thread.
 */
public interface MediaDecoderCallback {
    /**
     * The decoder has been configured and started for the selected track.
     */
    void onCodecStarted(MediaFormat trackFormat, String mimeType);

    /**
     * The decoder reports the format of the frames it is about to output.
     */
    void onOutputFormatChanged(MediaFormat outputFormat);

    /**
     * One decoded frame. The buffer belongs to the codec and is only valid during this call.
     *
     * @return false to stop decoding
     */
    boolean onBufferAvailable(ByteBuffer output, MediaCodec.BufferInfo bufferInfo);

    void onEndOfStream();
}
