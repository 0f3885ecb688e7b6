/*
 * Returns a converter only for YUV 420 planar to YUV 420 semi-planar; any other pair yields null,
 * so callers must check. The converter keeps the size and strides from setParams and hands the
 * work to YuvLibrary's native conversion.
 */
package com.kakao.selka.encoder;

import android.media.MediaCodecInfo;

import java.nio.ByteBuffer;

/**
 * Factory methods
 */
public class YuvColorUtils {

    public static YuvColorConverter create(int srcColorFormat, int dstColorFormat) {
        if (srcColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar && dstColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
            return new YuvColorUtils.YUV420PlanarToYUV420SemiPlanar();
        } else {
            /* YUV 포맷 변환을 지원하지 않음 */
            return null;
        }
    }

    /** YUV420 Planar 이미지를 YUV420 SemiPlanar 이미지로 변환  **/
    public static class YUV420PlanarToYUV420SemiPlanar implements YuvColorConverter {

        private int width;
        private int height;
        private int[] strides;

        @Override
        public void setParams(int width, int height, int... strides) {
            this.width = width;
            this.height = height;
            this.strides = strides;
        }

        @Override
        public boolean convert(ByteBuffer src, ByteBuffer dst) {
            // Only the first stride is used, as the luma stride, so setParams must be called first
            // with at least one stride; a native result of 0 counts as success.
            return YuvLibrary.I420toNV12(src, dst, width, height, strides[0]) == 0;
        }

        @Override
        public int getDstBufferSize() {
            // Full luma plus half as much interleaved chroma, so 640x480 needs 307200 + 153600 =
            // 460800 bytes.
            return width * height * 3 / 2;
        }
    }
}
