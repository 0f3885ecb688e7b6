package com.kakao.selka.encoder;

import java.nio.ByteBuffer;

/**
 * Converts color format of a YUV image.
 */
public interface YuvColorConverter {
    /**
     * Must be called before convert. Strides are per plane, luma first.
     */
    void setParams(int width, int height, int... strides);
    /**
     * Returns true when the conversion succeeded.
     */
    boolean convert(ByteBuffer src, ByteBuffer dst);
    int getDstBufferSize();
}
