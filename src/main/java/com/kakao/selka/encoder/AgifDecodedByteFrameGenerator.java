/*
 * Feeds raw frame files back to an encoder, copying one whole file into the caller's buffer on
 * each nextFrame call. The list of paths is read on every call rather than copied, so its size at
 * the time of the hasNext call sets how many frames remain. One counter drives both methods:
 * hasNext compares it against the list size times the repeat count, and nextFrame advances it and
 * maps it to a path through computeImageIndex. The value returned is the file size; it is 0 if the
 * file cannot be opened.
 */
package com.kakao.selka.encoder;

import com.kakao.selka.util.L;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

public class AgifDecodedByteFrameGenerator implements EncoderFrameGenerator {
    private final List<String> mSrcPathList;
    private final int mRepeatCount;
    private int mCurrentFrame;

    public AgifDecodedByteFrameGenerator(List<String> srcPathList, int repeatCount) {
        mSrcPathList = srcPathList;
        mRepeatCount = repeatCount;
        mCurrentFrame = 0;
    }

    @Override
    public boolean hasNext() {
        // With 3 paths and a repeat count of 8 this allows 24 frames; an empty list returns false
        // at once.
        return mCurrentFrame < mSrcPathList.size() * mRepeatCount;
    }

    @Override
    public int nextFrame(ByteBuffer inputBuffer) {
        // The post-increment maps the counter's value before it advances, so the first call uses
        // frame 0.
        int imageIndex = computeImageIndex(mCurrentFrame++);
        return readFrameToBuffer(inputBuffer, imageIndex);
    }

    private int readFrameToBuffer(ByteBuffer inputBuffer, int frameIndex) {
        FileChannel channel = null;
        FileInputStream inputStream = null;
        long size = 0L;
        try {
            inputStream = new FileInputStream(mSrcPathList.get(frameIndex));
            channel = inputStream.getChannel();
            size = channel.size();
            // A single read copies at most the buffer's remaining space, and the method reports
            // the file size rather than the number of bytes read.
            channel.read(inputBuffer);
        } catch (IOException e) {
            L.e(e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (channel != null) {
                    channel.close();
                }
            } catch (IOException e) {
            }
        }
        // Stays 0 when opening or sizing the file throws, because the exception is only logged.
        return (int) size;
    }

    /**
     * Plays the source frames forward, then backward, alternately on each repetition.
     */
    private int computeImageIndex(int frameIndex) {
        int totalImageCount = mSrcPathList.size();
        // Counts how many full passes precede this frame; odd passes run backward. With 3 images,
        // frames 0 to 5 map to 0,1,2,2,1,0, so the end image appears twice at each turn.
        int order = frameIndex / totalImageCount;
        int index = frameIndex % totalImageCount;
        if (order % 2 != 0) {
            index = totalImageCount - index - 1;
        }
        return index;
    }

}
