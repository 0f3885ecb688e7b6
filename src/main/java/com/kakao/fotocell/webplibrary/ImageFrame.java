package com.kakao.fotocell.webplibrary;

/**
 * One frame of a WebpImage as the native decoder describes it. The frame index is 1-based, the
 * number the native methods take, and the duration is in milliseconds.
 */
public class ImageFrame {
    private final int frameIndex;
    private final int xOffset;
    private final int yOffset;
    private final int width;
    private final int height;
    private final int duration;
    private final WebpImage.WEBP_MUX_ANIM_DISPOSE dispose;
    private final boolean hasAlpha;
    private final WebpImage.WEBP_MUX_ANIM_BLEND blend;

    /**
     * Decoded pixels, one int per pixel, set by WebpImage.decode.
     */
    private int[] frame;

    public ImageFrame(int frameIndex, int xOffset, int yOffset, int width, int height, int duration,
            WebpImage.WEBP_MUX_ANIM_DISPOSE dispose, boolean hasAlpha, WebpImage.WEBP_MUX_ANIM_BLEND blend) {
        this.frameIndex = frameIndex;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.width = width;
        this.height = height;
        this.duration = duration;
        this.dispose = dispose;
        this.hasAlpha = hasAlpha;
        this.blend = blend;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public int getDuration() {
        return duration;
    }

    public void setFrame(int[] frame) {
        this.frame = frame;
    }

    /**
     * Pixels of the last decode, or null before one.
     */
    public int[] getFrame() {
        return frame;
    }

    @Override
    public String toString() {
        return "ImageFrame{"
                + "frameIndex=" + frameIndex
                + ", xOffset=" + xOffset
                + ", yOffset=" + yOffset
                + ", width=" + width
                + ", height=" + height
                + ", duration=" + duration
                + ", dispose=" + dispose
                + ", hasAlpha=" + hasAlpha
                + ", blend=" + blend
                + "}";
    }
}
