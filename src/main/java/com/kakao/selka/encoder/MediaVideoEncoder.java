/*
 * Sets up an H.264 encoder that takes its frames from an input surface, using the recorder's frame
 * rate, key-frame interval and a bit rate scaled by frame area. prepare must run before getSurface
 * returns a surface, and on release the surface is freed before the base encoder. End of input is
 * signalled through the codec, with a fallback to the base class's encode call when the codec
 * rejects it.
 */
package com.kakao.selka.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.kakao.selka.util.L;

import java.io.IOException;

/** 비디오(화면) 인코더 **/
public class MediaVideoEncoder extends MediaEncoder {

    private final int mWidth;
    private final int mHeight;
    private Surface mSurface;

    public MediaVideoEncoder(MediaMuxerWrapper muxer, int width, int height) {
        super(muxer);
        this.mWidth = width;
        this.mHeight = height;
    }

    @Override
    protected void prepare() throws IOException {
        super.prepare();

        final MediaFormat format = MediaFormat.createVideoFormat(MediaRecorder.VIDEO_MIME_TYPE, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_WIDTH, mWidth);
        format.setInteger(MediaFormat.KEY_HEIGHT, mHeight);
        // For example 1280x720 gives 0.25 * 30 * 921600 = 6,912,000 bits per second after the int
        // cast.
        format.setInteger(MediaFormat.KEY_BIT_RATE, (int) (MediaRecorder.VIDEO_BPP * MediaRecorder.VIDEO_FRAME_RATE * mWidth * mHeight));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, MediaRecorder.VIDEO_FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, MediaRecorder.VIDEO_IFRAME_INTERVAL);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);

        mEncoder = MediaCodec.createEncoderByType(MediaRecorder.VIDEO_MIME_TYPE);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires the input surface to be created after configure and before start.
        mSurface = mEncoder.createInputSurface();   // API >= 18
        mEncoder.start();
    }

    @Override
    protected void release() {
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        super.release();
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public Surface getSurface() {
        return mSurface;
    }

    @Override
    protected void signalEndOfInputStream() {
        try {
            mEncoder.signalEndOfInputStream();   // API >= 18
            mIsEOS = true;
        } catch (IllegalStateException e) {
            L.e("MediaVideoEncoder:singalEndOfInputStream - IllegalState", e);
            encode(null, 0, getPTUs());
        }
    }
}
