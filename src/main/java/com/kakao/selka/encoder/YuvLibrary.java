/*
 * Wraps native color conversion functions from the "yuv" library, which is loaded when the class
 * is first used. The public wrappers cut the source and destination buffers into per-plane slices,
 * by ByteBuffers.slice or by moving position and limit, then pass those planes and their strides
 * to the native methods. Each returns the native int status, which YuvColorUtils treats as success
 * when it is 0.
 */
package com.kakao.selka.encoder;

import java.nio.ByteBuffer;

public class YuvLibrary {

    static {
        System.loadLibrary("yuv");
    }

    /** ARGB 이미지를 NV12 이미지로 변환 **/
    public static int ARGBToNV12(ByteBuffer src, ByteBuffer dst, int width, int height) {
        int srcStrideARGB = width * 4;
        int dstStrideY = width;
        int dstStrideUV = width;

        // The destination is split into a Y plane of width*height bytes and an interleaved UV
        // plane of half that, so 640x480 gives 307200 and 153600.
        ByteBuffer[] dsts = ByteBuffers.slice(dst, dstStrideY * height, dstStrideUV * height / 2);
        return ARGBToNV12(src, srcStrideARGB, dsts[0], dstStrideY, dsts[1], dstStrideUV, width, height);
    }

    /** I420 이미지를 NV12 이미지로 변환 **/
    public static int I420toNV12(ByteBuffer src, ByteBuffer dst, int width, int height, int stride) {
        ByteBuffer[] dsts = ByteBuffers.slice(dst, width * height, width * height / 2);

        src.rewind();
        // The source must hold Y, U and V planes back to back, each chroma plane a quarter of the
        // luma size; with stride 640 and height 480, Y takes 307200 bytes and U and V take 76800
        // each, starting at 307200 and 384000.
        int ySize = stride * height;
        int cSize = ySize / 4;

        // These position and limit changes stay on src after the call, which leaves it at position
        // ySize + cSize with limit ySize + 2 * cSize.
        src.position(0);
        src.limit(ySize);
        ByteBuffer srcY = src.slice();

        src.position(ySize);
        src.limit(ySize + cSize);
        ByteBuffer srcU = src.slice();

        src.position(ySize + cSize);
        src.limit(ySize + 2 * cSize);
        ByteBuffer srcV = src.slice();

        return I420toNV12(srcY, stride, srcU, stride / 2, srcV, stride / 2, dsts[0], width, dsts[1], width, width, height);
    }

    static native int ARGBToNV12(ByteBuffer src, int srcStride, ByteBuffer dstY, int dstYStride, ByteBuffer dstUV, int dstUVStride, int width, int height);

    static native int I420toNV12(ByteBuffer srcY, int srcYStride, ByteBuffer srcU, int srcUStride, ByteBuffer srcV, int srcVStride,
                                 ByteBuffer dstY, int dstYStride, ByteBuffer dstUV, int dstUVStride, int width, int height);

    static native int I420toNV21(ByteBuffer srcY, int srcYStride, ByteBuffer srcU, int srcUStride, ByteBuffer srcV, int srcVStride,
                                 ByteBuffer dstY, int dstYStride, ByteBuffer dstVU, int dstVUStride, int width, int height);

    private static class ByteBuffers {

        private static final String TAG = ByteBuffers.class.getSimpleName();

        public static ByteBuffer asDirectBuffer(byte[] data) {
            ByteBuffer result = ByteBuffer.allocateDirect(data.length);
            result.put(data);
            result.clear();
            return result;
        }

        public static byte[] asByteArray(ByteBuffer buf) {
            byte[] data = new byte[buf.capacity()];
            buf.get(data);
            return data;
        }

        public static ByteBuffer[] slice(ByteBuffer buf, int... sliceLengths) {
            // The limit starts at 0, and each pass moves the position to the previous limit and
            // extends the limit by the next length, so the slices are consecutive views sharing
            // buf's content; the final clear restores position 0 and the full limit.
            buf.clear();
            buf.limit(0);

            ByteBuffer[] results = new ByteBuffer[sliceLengths.length];
            for (int i = 0; i < sliceLengths.length; ++i) {
                final int sliceLength = sliceLengths[i];
                buf.position(buf.limit());
                buf.limit(buf.limit() + sliceLength);
                results[i] = buf.slice();
            }

            buf.clear();
            return results;
        }
    }
}
