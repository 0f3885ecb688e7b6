package com.kakao.selka.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.kakao.selka.util.L;

/**
 * Codec lookups and small helpers shared by the decoder and encoder classes.
 */
public final class CodecUtils {

    private CodecUtils() {
    }

    /**
     * The codec reuses one BufferInfo for every dequeue, so a receiver that keeps it needs a copy.
     */
    public static MediaCodec.BufferInfo dupBufferInfo(MediaCodec.BufferInfo info) {
        MediaCodec.BufferInfo dup = new MediaCodec.BufferInfo();
        dup.set(info.offset, info.size, info.presentationTimeUs, info.flags);
        return dup;
    }

    public static void logMediaFormat(MediaFormat format) {
        L.d("%s", format);
    }

    /**
     * First codec in the platform list that supports the mime type in the given direction.
     *
     * @return null when there is none
     */
    public static MediaCodecInfo getCodecInfo(String mimeType, boolean isEncoder) {
        final int count = MediaCodecList.getCodecCount();
        for (int i = 0; i < count; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (info.isEncoder() != isEncoder) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * The YUV 4:2:0 layouts whose bytes the transcoder knows how to handle.
     */
    public static boolean isRecognizedFormat(int colorFormat) {
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                return true;
            default:
                return false;
        }
    }

    /**
     * Animated shots are decoded and re-encoded with buffer input, so they need a decoder and an
     * encoder for the mime type, and the encoder must take a recognized YUV 4:2:0 color format.
     */
    public static boolean canGenerateAGif(String mimeType) {
        final MediaCodecInfo decoder = getCodecInfo(mimeType, false);
        final MediaCodecInfo encoder = getCodecInfo(mimeType, true);
        if (decoder == null || encoder == null) {
            L.w("CodecUtils:canGenerateAGif - no codec for %s, decoder:%s, encoder:%s", mimeType,
                    decoder == null ? null : decoder.getName(), encoder == null ? null : encoder.getName());
            return false;
        }

        final MediaCodecInfo.CodecCapabilities cap = encoder.getCapabilitiesForType(mimeType);
        for (int colorFormat : cap.colorFormats) {
            if (isRecognizedFormat(colorFormat)) {
                return true;
            }
        }
        L.w("CodecUtils:canGenerateAGif - %s has no recognized color format", encoder.getName());
        return false;
    }
}
