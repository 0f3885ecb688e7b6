package com.kakao.selka.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.kakao.selka.util.L;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes raw frames from an EncoderFrameGenerator into an AVC mp4 file on the calling thread.
 * Frames are spaced evenly at the frame rate. The color format and size come from the
 * MediaFormatFactory and must match the bytes the generator writes.
 */
public class FrameVideoEncoder {

    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Dequeue timeout in microseconds, which is 10 ms.
     */
    private static final int TIMEOUT_USEC = 10000;

    private final String mOutputPath;
    private final int mFrameRate;

    private EncoderFrameGenerator mFrameGenerator;
    private MediaFormatFactory mMediaFormatFactory;

    private MediaCodec mCodec;
    private MediaMuxer mMuxer;
    private boolean mMuxerStarted;

    public FrameVideoEncoder(String outputPath, int frameRate) {
        mOutputPath = outputPath;
        mFrameRate = frameRate;
    }

    public void setFrameGenerator(EncoderFrameGenerator frameGenerator) {
        mFrameGenerator = frameGenerator;
    }

    public void setMediaFormatFactory(MediaFormatFactory mediaFormatFactory) {
        mMediaFormatFactory = mediaFormatFactory;
    }

    /**
     * Creates and starts the encoder and opens the output file.
     *
     * @throws CodecCapabilityException when the device has no AVC encoder
     */
    public void prepare() throws IOException, CodecCapabilityException {
        final MediaCodecInfo codecInfo = CodecUtils.getCodecInfo(MIME_TYPE, true);
        if (codecInfo == null) {
            throw new CodecCapabilityException("Encoder does not support mimetype: " + MIME_TYPE);
        }

        final MediaFormat format = mMediaFormatFactory.create(codecInfo, MIME_TYPE);

        mCodec = MediaCodec.createByCodecName(codecInfo.getName());
        mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mCodec.start();

        mMuxer = new MediaMuxer(mOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // Encoders do not apply a rotation, so it goes into the file as the orientation hint.
        if (format.containsKey(MediaFormat.KEY_ROTATION)) {
            mMuxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION));
        }
    }

    /**
     * Feeds every generated frame, then end of stream, and writes the encoded output until the
     * codec's end-of-stream buffer.
     */
    public void process() throws IllegalStateException {
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        final ByteBuffer[] inputBuffers = mCodec.getInputBuffers();
        ByteBuffer[] outputBuffers = mCodec.getOutputBuffers();
        boolean inEOS = false;
        long frameIndex = 0;
        int trackIndex = -1;

        while (true) {
            if (!inEOS) {
                final int inputBufferIndex = mCodec.dequeueInputBuffer(TIMEOUT_USEC);
                if (inputBufferIndex >= 0) {
                    // At 60 fps, frame 3 is shown at 50000 us.
                    final long presentationTimeUs = frameIndex * 1000000L / mFrameRate;
                    if (mFrameGenerator.hasNext()) {
                        final ByteBuffer buffer = inputBuffers[inputBufferIndex];
                        buffer.clear();
                        final int size = mFrameGenerator.nextFrame(buffer);
                        mCodec.queueInputBuffer(inputBufferIndex, 0, size, presentationTimeUs, 0);
                        ++frameIndex;
                    } else {
                        mCodec.queueInputBuffer(inputBufferIndex, 0, 0, presentationTimeUs,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inEOS = true;
                    }
                }
            }

            final int outputBufferIndex = mCodec.dequeueOutputBuffer(info, TIMEOUT_USEC);
            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                continue;
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = mCodec.getOutputBuffers();
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (mMuxerStarted) {
                    throw new IllegalStateException("output format changed twice");
                }
                final MediaFormat outputFormat = mCodec.getOutputFormat();
                L.d("FrameVideoEncoder:process - output format: %s", outputFormat);
                trackIndex = mMuxer.addTrack(outputFormat);
                mMuxer.start();
                mMuxerStarted = true;
            } else if (outputBufferIndex >= 0) {
                final ByteBuffer encodedData = outputBuffers[outputBufferIndex];
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Already handed to the muxer with the track format.
                    info.size = 0;
                }
                if (info.size != 0) {
                    if (!mMuxerStarted) {
                        throw new IllegalStateException("output before format");
                    }
                    encodedData.position(info.offset);
                    encodedData.limit(info.offset + info.size);
                    mMuxer.writeSampleData(trackIndex, encodedData, info);
                }
                mCodec.releaseOutputBuffer(outputBufferIndex, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    L.d("FrameVideoEncoder:process - done, %d frames", frameIndex);
                    break;
                }
            }
        }
    }

    /**
     * Releases the codec and closes the file. The muxer is stopped only if it started; a stop
     * that fails throws IllegalStateException after everything has been released.
     */
    public void release() throws IllegalStateException {
        if (mCodec != null) {
            mCodec.release();
            mCodec = null;
        }
        if (mMuxer != null) {
            final MediaMuxer muxer = mMuxer;
            final boolean started = mMuxerStarted;
            mMuxer = null;
            mMuxerStarted = false;
            try {
                if (started) {
                    muxer.stop();
                }
            } finally {
                muxer.release();
            }
        }
    }
}
