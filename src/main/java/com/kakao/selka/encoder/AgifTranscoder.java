/*
 * Turns an input video into a looping AVC video in two strict phases. First it decodes every frame
 * into raw files in a temporary cache directory, then it encodes those files back at a fixed frame
 * rate. The shared frames list links the two phases: the decoder callback appends one path per
 * output buffer, and the frame generator reads them back with alternating forward and backward
 * passes. DecodingData carries the size, rotation and chosen color format from the decoder's
 * format callback to the encoder's format factory, and its proceed flag decides whether encoding
 * runs at all. release is separate from process and removes the temporary frames.
 */
package com.kakao.selka.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.kakao.selka.MainApplication;
import com.kakao.selka.mediasaver.TimeFileNameGenerator;
import com.kakao.selka.util.FileUtil;
import com.kakao.selka.util.L;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AgifTranscoder {
    /**
     * Number of passes over the decoded frames; with alternating direction, 8 passes give 4
     * forward and 4 backward plays.
     */
    public static final int AGIF_REPEAT_COUNT = 8;
    /**
     * Used both as the encoder's rate and as the frame-rate key in the encoder format.
     */
    public static final int AGIF_FRAME_RATE = 60;

    private final File mTmpDir;
    private final SrcDecoderCallback mDecoderCallback;
    private final MediaVideoDecoder mDecoder;
    private final FrameVideoEncoder mEncoder;

    /**
     * Written by the decoder callback during decoding and read by the format factory when the
     * encoder is prepared, so decoding must finish first.
     */
    private DecodingData mDecodingData;

    public AgifTranscoder(String inputPath, String outputPath) throws IOException {
        // Starts empty; the callback and the frame generator share this one list, so frames
        // appended while decoding are visible to the generator later.
        final List<String> frames = new ArrayList<>();
        // Every decoded frame file lands in this directory, and release deletes it.
        mTmpDir = FileUtil.createTempDir(MainApplication.getInstance().getCacheDir());
        mDecodingData = new DecodingData();

        // decoder
        mDecoderCallback = new SrcDecoderCallback(mTmpDir.getAbsolutePath(), frames);
        mDecoder = new MediaVideoDecoder(inputPath);
        mDecoder.setCallback(mDecoderCallback);

        // encoder
        mEncoder = new FrameVideoEncoder(outputPath, AGIF_FRAME_RATE);
        mEncoder.setFrameGenerator(new AgifDecodedByteFrameGenerator(frames, AGIF_REPEAT_COUNT));
        mEncoder.setMediaFormatFactory(new AgifEncoderMediaFormatFactory());

    }

    public void process() throws IOException, CodecCapabilityException {
        // Decode first.
        L.d("AgifTranscoder:process - decoder processing...");
        try {
            mDecoder.prepare();
            // The exception is logged and rethrown so the caller can classify it. The finally
            // block releases the decoder on every path, and an IllegalStateException from release
            // is only logged, so it cannot replace the original exception.
            mDecoder.process();
        } catch (Exception e) {
            L.e(e);
            throw e;
        } finally {
            try {
                mDecoder.release();
            } catch (IllegalStateException e) {
                L.e(e);
            }
        }

        // Encoder requires successful decoding.
        if (!mDecodingData.proceed) {
            // proceed keeps its default of false if the output-format callback never ran, and
            // errorMsg then keeps its default.
            throw new CodecCapabilityException(mDecodingData.errorMsg);
        }

        // Encode frames with decoding info.
        L.d("AgifTranscoder:process - encoder processing...");
        try {
            mEncoder.prepare();
            mEncoder.process();
        } catch (Exception e) {
            L.e(e);
            throw e;
        } finally {
            try {
                mEncoder.release();
            } catch (IllegalStateException e) {
                L.e(e);
            }
        }
    }

    /**
     * Deletes the temporary directory with every decoded frame; call it after process, whether or
     * not process succeeded.
     */
    public void release() {
        FileUtil.delete(mTmpDir);
    }

    private class SrcDecoderCallback implements MediaDecoderCallback {
        private final List<String> mOutputFrameList;
        private final TimeFileNameGenerator mFnGenerator;
        /**
         * Holds the temporary directory path string; it is only used through string concatenation
         * when building frame file names.
         */
        private final Object mOutputDir;

        /**
         * Allocated only when a color converter is chosen, then reused for every frame.
         */
        private ByteBuffer mCoverterDstBuffer;

        SrcDecoderCallback(String tmpDecodePath, List<String> outputFrameList) {
            mOutputFrameList = outputFrameList;
            mOutputDir = tmpDecodePath;
            mFnGenerator = new TimeFileNameGenerator("tmp");
        }

        @Override
        public void onCodecStarted(MediaFormat trackFormat, String mimeType) {
            // -1 marks that the track has no rotation, and the format factory then leaves the
            // rotation key out.
            mDecodingData.rotation = trackFormat.containsKey(MediaFormat.KEY_ROTATION) ?
                    trackFormat.getInteger(MediaFormat.KEY_ROTATION) : -1;
            mDecodingData.mimeType = mimeType;
            L.d("======================= Decoder track format =======================");
            CodecUtils.logMediaFormat(trackFormat);
        }

        @Override
        public void onOutputFormatChanged(MediaFormat outputFormat) {
            L.d("======================= Decoder output format =======================");
            CodecUtils.logMediaFormat(outputFormat);

            mDecodingData.width = outputFormat.getInteger(MediaFormat.KEY_WIDTH);
            mDecodingData.height = outputFormat.getInteger(MediaFormat.KEY_HEIGHT);
            mDecodingData.srcColorFormat = outputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
            // Falls back to the width when the decoder reports no stride, which assumes rows
            // without padding.
            mDecodingData.stride = outputFormat.containsKey(MediaFormat.KEY_STRIDE) ?
                    outputFormat.getInteger(MediaFormat.KEY_STRIDE) : mDecodingData.width;

            final String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
            final MediaCodecInfo encoderCodecInfo = CodecUtils.getCodecInfo(mimeType, true);

            // No AVC encoder means nothing can be encoded.
            if (encoderCodecInfo == null) {
                mDecodingData.proceed = false;
                mDecodingData.errorMsg = "Encoder does not support mimetype: " + mimeType;
                return;
            }

            final List<Integer> recognizableColorFormats = new ArrayList<>();
            final MediaCodecInfo.CodecCapabilities cap = encoderCodecInfo.getCapabilitiesForType(mimeType);

            // An exact match is checked first so that no conversion is needed. Recognized formats
            // are gathered in the encoder's order and are used only when no match is found, in
            // which case the loop has seen them all.
            for (int colorFormat : cap.colorFormats) {
                if (colorFormat == mDecodingData.srcColorFormat) {
                    L.d("AgifTranscoder:onOutputFormatChanged - encoder support decoded color format: %d",
                            colorFormat);
                    mDecodingData.dstColorFormat = colorFormat;
                    mDecodingData.proceed = true;
                    return;
                }
                if (CodecUtils.isRecognizedFormat(colorFormat)) {
                    recognizableColorFormats.add(colorFormat);
                }
            }

            // fall back color format
            L.d("AgifTranscoder:onOutputFormatChanged - encoder does not support decoded" +
                    " color format: %d", mDecodingData.srcColorFormat);
            // The fallback needs both a recognized source format and at least one recognized
            // encoder format, and takes the first encoder format found.
            if (CodecUtils.isRecognizedFormat(mDecodingData.srcColorFormat) &&
                    recognizableColorFormats.size() > 0) {
                mDecodingData.dstColorFormat = recognizableColorFormats.get(0);
                L.d("AgifTranscoder:onOutputFormatChanged - decoded format and encoder have" +
                        " recognized format. src:%d, dst:%d",
                        mDecodingData.srcColorFormat, mDecodingData.dstColorFormat);

                mDecodingData.converter = YuvColorUtils.create(
                        mDecodingData.srcColorFormat, mDecodingData.dstColorFormat);

                // A null converter means no conversion exists for this pair, so control falls
                // through to the failure case.
                if (mDecodingData.converter != null) {
                    mDecodingData.converter.setParams(mDecodingData.width, mDecodingData.height,
                            mDecodingData.stride);
                    mCoverterDstBuffer = ByteBuffer.allocateDirect(mDecodingData.converter.getDstBufferSize());
                    mDecodingData.proceed = true;
                    return;
                }
            }

            // fail
            mDecodingData.proceed = false;
            mDecodingData.errorMsg = "Encoder does not support colorFormat: " +
                    mDecodingData.srcColorFormat;
        }

        @Override
        public boolean onBufferAvailable(ByteBuffer output, MediaCodec.BufferInfo bufferInfo) {
            // Writes nothing when format negotiation failed.
            if (!mDecodingData.proceed) {
                return false;
            }

            // Only the slice from offset to offset plus size holds the frame.
            int start = bufferInfo.offset;
            int end = bufferInfo.offset + bufferInfo.size;

            if (mDecodingData.converter != null) {
                // Cleared so the converter writes from position 0. The converted frame is then
                // taken as 0 up to the buffer's limit after convert returns.
                mCoverterDstBuffer.clear();
                boolean ok = mDecodingData.converter.convert(output, mCoverterDstBuffer);
                if (!ok) {
                    return false;
                }
                start = 0;
                end = mCoverterDstBuffer.limit();
                output = mCoverterDstBuffer;
            }

            // One file per decoded buffer; the list order is decode order, which is the order the
            // generator plays forward.
            File file = new File(mOutputDir + File.separator + mFnGenerator.generate());
            try {
                // Position and limit narrow the buffer so only the frame bytes are written.
                output.position(start);
                output.limit(end);
                FileUtil.writeByteBufferToFile(file, output, false);
                mOutputFrameList.add(file.getAbsolutePath());
            } catch (IOException ignored) {
                return false;
            }
            return true;
        }

        @Override
        public void onEndOfStream() {
            // nop
        }
    }

    private class AgifEncoderMediaFormatFactory implements MediaFormatFactory {
        @Override
        public MediaFormat create(MediaCodecInfo encoderCodecInfo, String mimeType) {
            final int width = mDecodingData.width;
            final int height = mDecodingData.height;
            final int colorFormat = mDecodingData.dstColorFormat;

            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                    width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            // About 15 bits per pixel each second; for 720x1280 that is 15 × 921600 = 13,824,000
            // bps.
            format.setInteger(MediaFormat.KEY_BIT_RATE, (int) (15.0f * width * height));
            format.setInteger(MediaFormat.KEY_FRAME_RATE, AGIF_FRAME_RATE);
            // Requests a key frame every second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);

            if (mDecodingData.rotation != -1) {
                format.setInteger(MediaFormat.KEY_ROTATION, mDecodingData.rotation);
            }

            L.d("======================= Encoder format =======================");
            CodecUtils.logMediaFormat(format);

            return format;
        }
    }

    /**
     * Defaults mean no rotation and no permission to encode until a format callback sets proceed.
     */
    private static class DecodingData {
        int width;
        int height;
        int rotation = -1;
        int srcColorFormat;
        int dstColorFormat;
        int stride;
        String mimeType = "";
        boolean proceed = false;
        String errorMsg = "";
        YuvColorConverter converter = null;
    }
}
