/*
 * Package-private native bindings for animated WebP decoding. A decoder is opened from a file path
 * and then addressed by the long handle it returns. WebpImage treats a handle of 0 as failure and
 * frees handles with nativeWebPAnimDecoderDelete.
 */
package com.kakao.fotocell.webplibrary;

class WebpDecoder {
    static native long nativeWebpAnimDecoderNew(String path, int colorMode, int bufferSize);

    static native void nativeWebPAnimDecoderDelete(long decoderPointer);

    static native boolean nativeWebPAnimDecoderGetInfo(long decoderPointer, int[] array);

    static native boolean nativeWebPAnimDecoderGetFrameInfo(long decoderPointer, int frameNumber, int[] array);

    static native byte[] nativeWebPAnimDecoderGetFrame(long decoderPointer, int frameNumber);

    static native boolean nativeWebPAnimDecoderDecodeToBuffer(long decoderPointer, int frameNumber);

    static native boolean nativeWebPAnimDecoderFrameUpdateTexture(long decoderPointer, int frameNumber, int textureAddress);

    static {
        try {
            System.loadLibrary("fc_webp_decoder");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }
}
