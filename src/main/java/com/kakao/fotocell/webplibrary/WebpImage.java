/*
 * Wraps one native animated WebP decoder handle together with the image metadata read from it.
 * create opens the decoder and reads five ints of info, and the private constructor sizes the
 * per-frame caches from the frame count. Frames are numbered from 1: getFrame lazily fetches and
 * caches each frame's metadata, and decode copies a decoded frame's pixels into that frame as
 * ints. updateAccDurations builds running totals of frame durations. release belongs last, since
 * it frees the native handle that the frame and decode calls pass along.
 */
package com.kakao.fotocell.webplibrary;

import com.kakao.selka.util.L;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WebpImage {
    /**
     * Disposal method of a frame; from maps a native int back to a constant and returns null for
     * any value that has no constant.
     */
    public enum WEBP_MUX_ANIM_DISPOSE {
        WEBP_MUX_DISPOSE_NONE(0), // Do not dispose.
        WEBP_MUX_DISPOSE_BACKGROUND(1); // Dispose to background color.

        private int num;

        private WEBP_MUX_ANIM_DISPOSE(int contsructorNum) {
            this.num = contsructorNum;
        }

        public int value() {
            return num;
        }

        public static WEBP_MUX_ANIM_DISPOSE from(int value) {
            for(WEBP_MUX_ANIM_DISPOSE type : WEBP_MUX_ANIM_DISPOSE.values()) {
                if(type.value() == value) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Blend mode of a frame, mapped from native ints the same way as the disposal enum.
     */
    public enum WEBP_MUX_ANIM_BLEND {
        WEBP_MUX_BLEND(0), // Blend.
        WEBP_MUX_NO_BLEND(1); // Do not blend.

        private int num;

        private WEBP_MUX_ANIM_BLEND(int contsructorNum) {
            this.num = contsructorNum;
        }

        public int value() {
            return num;
        }

        public static WEBP_MUX_ANIM_BLEND from(int value) {
            for(WEBP_MUX_ANIM_BLEND type : WEBP_MUX_ANIM_BLEND.values()) {
                if(type.value() == value) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Output pixel layouts; value() is sent to the native decoder as colorMode, and create accepts
     * only the four 32-bit modes RGBA, BGRA, rgbA and bgrA.
     */
    public enum WEBP_CSP_MODE {
        MODE_RGB(0),          // 24-bit
        MODE_RGBA(1),         // 32-bit, alpha last
        MODE_BGR(2),          // reverse order
        MODE_BGRA(3),
        MODE_ARGB(4),         // alpha first
        MODE_RGBA_4444(5),    // 16-bit
        MODE_RGB_565(6),

        // These are alpha-premultiplied counterparts. Alpha is pre-multiplied as follows:
        // RGB <-- (RGB * alpha) / 255.
        MODE_rgbA(7),
        MODE_bgrA(8),
        MODE_Argb(9),
        MODE_rgbA_4444(10),

        // YUV modes must come after RGB ones.
        MODE_YUV(11),         // 4:1:1
        MODE_YUVA(12),        // 4:1:1 + alpha
        MODE_LAST(13);

        private int num;
        private WEBP_CSP_MODE(int contsructorNum) {
            this.num = contsructorNum;
        }

        public int value() {
            return num;
        }

        public static WEBP_CSP_MODE from(int value) {
            for(WEBP_CSP_MODE type : WEBP_CSP_MODE.values()) {
                if(type.value() == value) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Native decoder handle; it is nonzero in any instance, because create constructs one only
     * when the handle is not 0.
     */
    private long decoder;

    private int width;

    private int height;

    private int loopCount;

    private int frameCount;

    private int backgroundColor;//can dispose to this color

    /**
     * Lazily filled metadata cache indexed by frameNumber - 1, sized to frameCount.
     */
    private ImageFrame[] frames;

    /**
     * Running duration totals, also sized to frameCount; they stay all zeros until
     * updateAccDurations runs.
     */
    private int[] accDurations;

    /**
     * Frame count capped at 10 by formatBufferSize.
     */
    private int bufferSize;

    private boolean isReleased;

    private String name;

    /**
     * Returns null rather than throwing when the native decoder cannot open path or its info
     * cannot be read; in the second case the handle is deleted first so it is not leaked. The info
     * array is read as width, height, loop count, background color and frame count, matching the
     * constructor's parameter order.
     */
    public static WebpImage create(String path, WEBP_CSP_MODE colorMode) {
        if(colorMode != WEBP_CSP_MODE.MODE_RGBA
                && colorMode != WEBP_CSP_MODE.MODE_BGRA
                && colorMode != WEBP_CSP_MODE.MODE_rgbA
                && colorMode != WEBP_CSP_MODE.MODE_bgrA) {
            throw new IllegalArgumentException("Unsupported colorMode: " + colorMode.toString());
        }
        // Same cap of 10 as formatBufferSize, passed here to the native decoder.
        final int BUFFER_SIZE = 10;
        long decoder = WebpDecoder.nativeWebpAnimDecoderNew(path, colorMode.value(), BUFFER_SIZE);
        WebpImage webpImage = null;
        if (decoder != 0) {
            int[] webpInfo = new int[5];
            boolean loadResult = WebpDecoder.nativeWebPAnimDecoderGetInfo(decoder,webpInfo);
            if (loadResult) {
                webpImage = new WebpImage(decoder, webpInfo[0],
                        webpInfo[1], webpInfo[2], webpInfo[3], webpInfo[4]);

                // Only the last path segment is kept as the name, e.g. /sdcard/a/sticker.webp
                // gives sticker.webp.
                File file = new File(path);
                webpImage.name = file.getName();
            } else {
                WebpDecoder.nativeWebPAnimDecoderDelete(decoder);
            }
        }
        return webpImage;
    }

    private WebpImage(long decoder, int width, int height, int loopCount, int backgroundColor, int frameCount) {
        this.decoder = decoder;
        this.width = width;
        this.height = height;
        this.loopCount = loopCount;
        this.frameCount = frameCount;
        this.backgroundColor = backgroundColor;
        this.frames = new ImageFrame[this.frameCount];
        accDurations = new int[this.frameCount];
        bufferSize = formatBufferSize(frameCount);
        isReleased = false;
    }

    /**
     * Caps the count at 10: 25 frames gives 10, and 4 frames gives 4.
     */
    private int formatBufferSize(int frameCount) {
        final int BUFFER_SIZE = 10;
        if(frameCount > BUFFER_SIZE) {
            return BUFFER_SIZE;
        } else {
            return frameCount;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getLoopCount() {
        return loopCount;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public String getName() {
        return name;
    }

    /**
     * frameNumber runs from 1 to frameCount; 0 or anything above frameCount throws
     * ArrayIndexOutOfBoundsException before any native call. On a cache miss the nine native info
     * ints fill a new ImageFrame: entry 7 becomes a boolean by testing for nonzero, and unknown
     * disposal or blend codes arrive as null. A failed native lookup returns null and caches
     * nothing, so the next call asks the decoder again.
     */
    public ImageFrame getFrame(int frameNumber) {
        ImageFrame imageFrame = frames[frameNumber - 1];
        if(imageFrame == null) {
            int[] frameInfo = new int[9];
            boolean result = WebpDecoder.nativeWebPAnimDecoderGetFrameInfo(decoder, frameNumber, frameInfo);
            if(!result) {
                return null;
            }
            imageFrame = new ImageFrame(frameInfo[0], frameInfo[1], frameInfo[2], frameInfo[3], frameInfo[4],
                    frameInfo[5], WEBP_MUX_ANIM_DISPOSE.from(frameInfo[6]), frameInfo[7] != 0,
                    WEBP_MUX_ANIM_BLEND.from(frameInfo[8]));
            frames[frameNumber - 1] = imageFrame;
        }
        return imageFrame;
    }

    /**
     * library will create a memory buffer to set original frame
     */
    public boolean decode(ImageFrame imageFrame) {
        byte[] frameBuffer = WebpDecoder.nativeWebPAnimDecoderGetFrame(decoder, imageFrame.getFrameIndex());
        if(frameBuffer == null) {
            return false;
        }
        // Four bytes per pixel are packed into one int in native byte order, so a 100x50 frame of
        // 20000 bytes gives 5000 ints; bytes beyond a multiple of 4 are left out by the integer
        // division.
        int[] imageBuffer = new int[frameBuffer.length / 4];
        ByteBuffer.wrap(frameBuffer).order(ByteOrder.nativeOrder()).asIntBuffer().get(imageBuffer);
        imageFrame.setFrame(imageBuffer);
        return true;
    }

    /**
     * Fetches and caches metadata through getFrame when needed, then decodes pixels into the
     * cached ImageFrame; false means one of the two steps failed.
     */
    public boolean decode(int frameNumber) {
        ImageFrame imageFrame = frames[frameNumber - 1];
        if(imageFrame == null) {
            imageFrame = getFrame(frameNumber);
            if(imageFrame == null) {
                return false;
            }
            frames[frameNumber - 1] = imageFrame;
        }
        boolean result = decode(imageFrame);
        return result;
    }

    /**
     * library will deal with frame buffer
     */
    public boolean decodeToBuffer(int frameNumber) {
        return WebpDecoder.nativeWebPAnimDecoderDecodeToBuffer(decoder, frameNumber);
    }

    public boolean decodeToTexture(int frameNumber, int textureAddress) {
        return WebpDecoder.nativeWebPAnimDecoderFrameUpdateTexture(decoder, frameNumber, textureAddress);
    }

    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * Returns the internal array itself, so callers see later updates and their own writes change
     * it.
     */
    public int[] getAccDurations() {
        return accDurations;
    }

    /**
     * Entry i holds the summed durations of frames 1 to i+1, e.g. durations 100, 50, 80 give 100,
     * 150, 230. Because it goes through getFrame, it also fills the metadata cache for each frame,
     * and a frame whose info lookup fails makes getFrame return null, which ends the call with
     * NullPointerException.
     */
    public void updateAccDurations() {
        if(frameCount == 0) return;
        accDurations[0] = getFrame(1).getDuration();
        for(int i = 1; i < frameCount; i++) {
            accDurations[i] = accDurations[i - 1] + getFrame(i + 1).getDuration();
        }
        L.d("total duration: %d", accDurations[frameCount - 1]);
    }

    /**
     * The isReleased flag makes the native delete run at most once, however often release is
     * called.
     */
    public void release() {
        if(!isReleased) {
            WebpDecoder.nativeWebPAnimDecoderDelete(decoder);
            isReleased = true;
        }
    }

    @Override
    public String toString() {
        return "WebpImage{"
                + "width=" + width
                + ", height=" + height
                + ", loopCount=" + loopCount
                + ", frameCount=" + frameCount
                + ", backgroundColor=" + backgroundColor
                + "}";
    }
}
