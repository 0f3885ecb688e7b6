package com.kakao.selka.encoder;

import java.nio.ByteBuffer;

/**
 * Source of raw frames for FrameVideoEncoder. Frames are pulled one at a time, in order, until
 * hasNext() returns false.
 */
public interface EncoderFrameGenerator {
    boolean hasNext();

    /**
     * Writes the next frame into the codec input buffer, starting at its current position.
     *
     * @return number of bytes written
     */
    int nextFrame(ByteBuffer inputBuffer);
}
