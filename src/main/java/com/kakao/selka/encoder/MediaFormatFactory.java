package com.kakao.selka.encoder;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

/**
 * Builds the encoder format once the encoder codec is known. FrameVideoEncoder calls it in
 * prepare(), so the format can depend on values found while decoding.
 */
public interface MediaFormatFactory {
    MediaFormat create(MediaCodecInfo encoderCodecInfo, String mimeType);
}
