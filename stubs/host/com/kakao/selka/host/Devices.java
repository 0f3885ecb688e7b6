/*
 * Stand-in for the phone's devices (the host has none): a back and a front camera whose preview
 * delivers frames, the display's surfaces behind SurfaceViews, the video and audio codecs, a
 * microphone, an mp4 muxer whose files read back through MediaMetadataRetriever, MediaExtractor
 * and MediaPlayer, and the media store's provider.
 *
 * install() sets them up in the current Robolectric sandbox; call it in each test before the app
 * starts. The nested shadows are registered in src/test/resources/robolectric.properties.
 * Preview frames are posted on the looper that opened the camera (the main looper for the app),
 * one per FRAME_INTERVAL_MS of looper time, so a test drives them with
 * shadowOf(Looper.getMainLooper()).idleFor(...).
 */
package com.kakao.selka.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCrypto;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.kakao.fotolab.corinne.FilterEngine;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class Devices {
    /** The preview runs at 30 frames a second, as the cameras' preview-frame-rate says. */
    static final int FRAME_INTERVAL_MS = 33;
    /** An auto focus run reports success this long after it was asked for. */
    private static final int AUTO_FOCUS_MS = 300;

    private static final String BACK_CAMERA_PARAMETERS = "preview-size=1280x720;"
            + "preview-size-values=1920x1080,1280x720,960x720,640x480,320x240;"
            + "preview-format=yuv420sp;preview-format-values=yuv420sp,yuv420p;"
            + "preview-frame-rate=30;preview-frame-rate-values=15,24,30;"
            + "preview-fps-range=15000,30000;preview-fps-range-values=(15000,30000),(30000,30000);"
            + "picture-size=4032x3024;"
            + "picture-size-values=4032x3024,4032x2268,3264x2448,1920x1080,1280x720,640x480;"
            + "picture-format=jpeg;picture-format-values=jpeg;jpeg-quality=95;"
            + "focus-mode=continuous-picture;"
            + "focus-mode-values=auto,continuous-picture,continuous-video,infinity,macro;"
            + "max-num-focus-areas=1;max-num-metering-areas=1;"
            + "flash-mode=off;flash-mode-values=off,auto,on,torch;"
            + "whitebalance=auto;whitebalance-values=auto,incandescent,fluorescent,daylight,cloudy-daylight;"
            + "effect=none;effect-values=none,mono,negative,sepia;"
            + "scene-mode=auto;scene-mode-values=auto,night,portrait,landscape,action;"
            + "exposure-compensation=0;max-exposure-compensation=6;min-exposure-compensation=-6;"
            + "exposure-compensation-step=0.5";

    /** A fixed-focus front camera without a flash. */
    private static final String FRONT_CAMERA_PARAMETERS = "preview-size=1280x720;"
            + "preview-size-values=1280x720,960x720,640x480,320x240;"
            + "preview-format=yuv420sp;preview-format-values=yuv420sp,yuv420p;"
            + "preview-frame-rate=30;preview-frame-rate-values=15,24,30;"
            + "preview-fps-range=15000,30000;preview-fps-range-values=(15000,30000),(30000,30000);"
            + "picture-size=2592x1944;picture-size-values=2592x1944,1920x1080,1280x720,640x480;"
            + "picture-format=jpeg;picture-format-values=jpeg;jpeg-quality=95;"
            + "focus-mode=fixed;focus-mode-values=fixed;"
            + "max-num-focus-areas=0;max-num-metering-areas=1;"
            + "whitebalance=auto;whitebalance-values=auto,incandescent,fluorescent,daylight,cloudy-daylight;"
            + "effect=none;effect-values=none,mono,negative,sepia;"
            + "scene-mode=auto;scene-mode-values=auto,night,portrait;"
            + "exposure-compensation=0;max-exposure-compensation=6;min-exposure-compensation=-6;"
            + "exposure-compensation-step=0.5";

    private static final String AVC_ENCODER = "c2.standin.avc.encoder";
    private static final String AVC_DECODER = "c2.standin.avc.decoder";
    private static final String AAC_ENCODER = "c2.standin.aac.encoder";

    /** Largest picture the video codecs take: 1920x1088 in YUV 4:2:0. */
    private static final int MAX_WIDTH = 1920;
    private static final int MAX_HEIGHT = 1088;
    private static final int MAX_FRAME_SIZE = MAX_WIDTH * MAX_HEIGHT * 3 / 2;
    /**
     * Every coded video frame is this many bytes, and the decoder's input buffers hold exactly
     * one, so each sample MediaExtractor hands the decoder is one frame.
     */
    private static final int CODED_FRAME_SIZE = 4096;
    private static final int AUDIO_BUFFER_SIZE = 8192;

    private Devices() {
    }

    /**
     * Sets up the devices in the current sandbox. Robolectric clears them between tests, so a
     * call in a test that already has them does nothing.
     */
    public static void install() {
        if (Camera.getNumberOfCameras() > 0) {
            return;
        }
        // A test is a new process: the GL engine an earlier test's screens drove is gone with it.
        FilterEngine.destroy();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, BACK_CAMERA_PARAMETERS);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270, FRONT_CAMERA_PARAMETERS);
        addCodecs();
        ShadowAudioRecord.setSourceProvider(Microphone::new);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    private static void addCamera(int id, int facing, int orientation, String parameters) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        // The first open keeps these parameters for the camera id; later opens get them again.
        Camera camera = Camera.open(id);
        camera.getParameters().unflatten(parameters);
        camera.release();
    }

    private static void addCodecs() {
        ShadowMediaCodec.CodecConfig avcEncoder =
                new ShadowMediaCodec.CodecConfig(MAX_FRAME_SIZE, CODED_FRAME_SIZE, new AvcEncoder());
        ShadowMediaCodec.CodecConfig avcDecoder =
                new ShadowMediaCodec.CodecConfig(CODED_FRAME_SIZE, MAX_FRAME_SIZE, new AvcDecoder());
        // In this stub the AAC encoder copies the PCM input unchanged, while a real AAC encoder
        // compresses it, so encoded audio stays as large as the recording.
        ShadowMediaCodec.CodecConfig aacEncoder =
                new ShadowMediaCodec.CodecConfig(AUDIO_BUFFER_SIZE, AUDIO_BUFFER_SIZE, (in, out) -> out.put(in));
        // Codecs are made by mime type (createEncoderByType) or by name (createByCodecName).
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, avcEncoder);
        ShadowMediaCodec.addEncoder(AVC_ENCODER, avcEncoder);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, avcDecoder);
        ShadowMediaCodec.addDecoder(AVC_DECODER, avcDecoder);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, aacEncoder);
        ShadowMediaCodec.addEncoder(AAC_ENCODER, aacEncoder);

        CodecProfileLevel[] avcLevels = {
                profileLevel(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCLevel41),
                profileLevel(CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel41)};
        ShadowMediaCodecList.addCodec(codecInfo(AVC_ENCODER, true,
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, MAX_WIDTH, MAX_HEIGHT), avcLevels,
                new int[] {CodecCapabilities.COLOR_FormatSurface,
                        CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                        CodecCapabilities.COLOR_FormatYUV420Planar}));
        ShadowMediaCodecList.addCodec(codecInfo(AVC_DECODER, false,
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, MAX_WIDTH, MAX_HEIGHT), avcLevels,
                new int[] {CodecCapabilities.COLOR_FormatYUV420SemiPlanar}));
        ShadowMediaCodecList.addCodec(codecInfo(AAC_ENCODER, true,
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2),
                new CodecProfileLevel[] {profileLevel(CodecProfileLevel.AACObjectLC, 0)}, new int[0]));
    }

    private static CodecProfileLevel profileLevel(int profile, int level) {
        CodecProfileLevel result = new CodecProfileLevel();
        result.profile = profile;
        result.level = level;
        return result;
    }

    private static MediaCodecInfo codecInfo(String name, boolean encoder, MediaFormat format,
            CodecProfileLevel[] profileLevels, int[] colorFormats) {
        return MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(encoder)
                        .setProfileLevels(profileLevels)
                        .setColorFormats(colorFormats)
                        .build())
                .build();
    }

    /**
     * Codes each picture (or each frame drawn into its input surface) as CODED_FRAME_SIZE bytes.
     * The end-of-stream buffer stays empty.
     */
    private static final class AvcEncoder implements ShadowMediaCodec.CodecConfig.Codec {
        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            if (in.hasRemaining()) {
                in.position(in.limit());
                // Unlike a real H.264 encoder, whose output size follows the picture, every input
                // here gives the same number of zero bytes, whatever it holds.
                out.put(new byte[CODED_FRAME_SIZE]);
            }
        }
    }

    /**
     * Decodes each coded frame into a mid-grey picture of the configured size, in the
     * semi-planar YUV 4:2:0 layout its output format reports.
     */
    private static final class AvcDecoder implements ShadowMediaCodec.CodecConfig.Codec {
        private byte[] mPicture = new byte[0];

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            mPicture = new byte[format.getInteger(MediaFormat.KEY_WIDTH) * format.getInteger(MediaFormat.KEY_HEIGHT) * 3 / 2];
            Arrays.fill(mPicture, (byte) 0x80);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            if (in.hasRemaining()) {
                in.position(in.limit());
                // Unlike a real decoder, the output does not depend on the coded input: every
                // frame is the same uniform grey picture.
                out.put(mPicture);
            }
        }
    }

    /** A quiet room: silence, delivered at the recording's own pace as a real microphone does. */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final long mBytesPerSecond;

        Microphone(AudioRecord record) {
            // 16-bit samples, the only encoding the app records.
            mBytesPerSecond = (long) record.getSampleRate() * record.getChannelCount() * 2;
        }

        @Override
        public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
            int size = Math.min(buffer.remaining(), sizeInBytes);
            try {
                // This sleeps even when isBlocking is false, while AudioRecord's non-blocking read
                // returns at once with whatever is available.
                TimeUnit.NANOSECONDS.sleep(size * TimeUnit.SECONDS.toNanos(1) / mBytesPerSecond);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
            buffer.put(new byte[size]);
            return size;
        }
    }

    /**
     * The camera: while previewing it posts a frame every FRAME_INTERVAL_MS on the looper of the
     * thread that opened it. A frame reaches the preview texture the way the camera's native side
     * reports one (SurfaceTexture.postEventFromNative) and fills the next queued callback buffer
     * with a mid-grey NV21 picture. Auto focus succeeds after AUTO_FOCUS_MS.
     */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        @RealObject
        private Camera mCamera;
        private Handler mHandler;
        private SurfaceTexture mTexture;
        private Camera.PreviewCallback mPreviewCallback;
        private final ArrayDeque<byte[]> mBuffers = new ArrayDeque<>();
        private int mDisplayOrientation;

        private final Runnable mFrame = new Runnable() {
            @Override
            public void run() {
                if (!isPreviewing() || isReleased()) {
                    return;
                }
                if (mTexture != null) {
                    ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                            ClassParameter.from(WeakReference.class, new WeakReference<>(mTexture)));
                }
                byte[] buffer = mPreviewCallback != null ? mBuffers.poll() : null;
                if (buffer != null) {
                    // Every preview frame is uniform grey here; a real camera fills the buffer
                    // with the sensor's picture.
                    Arrays.fill(buffer, (byte) 0x80);
                    mPreviewCallback.onPreviewFrame(buffer, mCamera);
                }
                mHandler.postDelayed(this, FRAME_INTERVAL_MS);
            }
        };

        private final Runnable mFocused = new Runnable() {
            @Override
            public void run() {
                if (hasRequestedAutoFocus()) {
                    // Focusing always reports success in this stub; a real camera reports false
                    // when it fails to focus.
                    invokeAutoFocusCallback(true, mCamera);
                }
            }
        };

        @Implementation
        protected static Camera open(int cameraId) {
            Camera camera = ShadowCamera.open(cameraId);
            Looper looper = Looper.myLooper();
            DeviceCamera shadow = Shadow.extract(camera);
            shadow.mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
            return camera;
        }

        @Implementation
        protected void setPreviewTexture(SurfaceTexture texture) throws IOException {
            mTexture = texture;
        }

        /** Taking the callback away also drops the queued buffers. */
        @Implementation
        @Override
        protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
            super.setPreviewCallbackWithBuffer(callback);
            mPreviewCallback = callback;
            if (callback == null) {
                mBuffers.clear();
            }
        }

        /** Each buffer is filled once and then given back to the app, which queues it again. */
        @Implementation
        @Override
        protected void addCallbackBuffer(byte[] buffer) {
            mBuffers.add(buffer);
        }

        @Implementation
        @Override
        protected void startPreview() {
            super.startPreview();
            mHandler.removeCallbacks(mFrame);
            mHandler.postDelayed(mFrame, FRAME_INTERVAL_MS);
        }

        @Implementation
        @Override
        protected void stopPreview() {
            super.stopPreview();
            mHandler.removeCallbacks(mFrame);
            mHandler.removeCallbacks(mFocused);
        }

        @Implementation
        @Override
        protected void release() {
            super.release();
            mHandler.removeCallbacks(mFrame);
            mHandler.removeCallbacks(mFocused);
            mBuffers.clear();
        }

        @Implementation
        @Override
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            super.autoFocus(callback);
            mHandler.removeCallbacks(mFocused);
            mHandler.postDelayed(mFocused, AUTO_FOCUS_MS);
        }

        @Implementation
        @Override
        protected void cancelAutoFocus() {
            super.cancelAutoFocus();
            mHandler.removeCallbacks(mFocused);
        }

        /** Kept per camera; the camera's mounting orientation (CameraInfo) does not change. */
        @Implementation
        @Override
        protected void setDisplayOrientation(int degrees) {
            // Only recorded here: on a device this turns the preview as shown on screen, but this
            // stub draws no preview picture.
            mDisplayOrientation = degrees;
        }

        @Override
        public int getDisplayOrientation() {
            return mDisplayOrientation;
        }
    }

    /**
     * The display's side of a SurfaceView: its holder has a surface, which is created (with
     * surfaceCreated and surfaceChanged) when the attached view is first laid out, changes size
     * with the fixed size or the view, and is destroyed when the view is detached. The size is
     * the fixed size when one is set, otherwise the view's.
     */
    @Implements(SurfaceView.class)
    public static class DeviceSurfaceView extends ShadowSurfaceView {
        @RealObject
        private SurfaceView mView;
        private final DisplayHolder mHolder = new DisplayHolder();

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return mHolder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return mHolder;
        }

        @Implementation
        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            mView.addOnLayoutChangeListener(mHolder);
            mView.addOnAttachStateChangeListener(mHolder);
        }

        private final class DisplayHolder extends FakeSurfaceHolder
                implements View.OnLayoutChangeListener, View.OnAttachStateChangeListener {
            private final Surface mSurface = new Surface(new SurfaceTexture(false));
            private int mFixedWidth;
            private int mFixedHeight;
            private int mWidth;
            private int mHeight;
            private boolean mCreated;
            private boolean mCreating;

            @Override
            public void setFixedSize(int width, int height) {
                mFixedWidth = width;
                mFixedHeight = height;
                update();
            }

            @Override
            public void setSizeFromLayout() {
                setFixedSize(0, 0);
            }

            @Override
            public boolean isCreating() {
                return mCreating;
            }

            @Override
            public Rect getSurfaceFrame() {
                return new Rect(0, 0, mWidth, mHeight);
            }

            @Override
            public Surface getSurface() {
                return mSurface;
            }

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                update();
            }

            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                mView.removeOnLayoutChangeListener(this);
                mView.removeOnAttachStateChangeListener(this);
                if (mCreated) {
                    mCreated = false;
                    for (SurfaceHolder.Callback callback : new ArrayList<>(getCallbacks())) {
                        callback.surfaceDestroyed(this);
                    }
                }
            }

            private void update() {
                boolean fixed = mFixedWidth > 0 && mFixedHeight > 0;
                int width = fixed ? mFixedWidth : mView.getWidth();
                int height = fixed ? mFixedHeight : mView.getHeight();
                if (!mView.isAttachedToWindow() || width <= 0 || height <= 0
                        || mCreated && width == mWidth && height == mHeight) {
                    return;
                }
                mWidth = width;
                mHeight = height;
                List<SurfaceHolder.Callback> callbacks = new ArrayList<>(getCallbacks());
                if (!mCreated) {
                    mCreated = true;
                    mCreating = true;
                    for (SurfaceHolder.Callback callback : callbacks) {
                        callback.surfaceCreated(this);
                    }
                }
                for (SurfaceHolder.Callback callback : callbacks) {
                    callback.surfaceChanged(this, getRequestedFormat(), width, height);
                }
                mCreating = false;
            }
        }
    }

    /**
     * Codecs as Robolectric makes them, plus an encoder's input surface. Nothing is drawn on the
     * host, so a surface-input encoder takes one frame for each FRAME_INTERVAL_MS that passed
     * while the app drained it (the app drains after each frame it renders into the surface).
     */
    @Implements(MediaCodec.class)
    public static class DeviceCodec extends ShadowMediaCodec {
        private static final long FRAME_INTERVAL_US = TimeUnit.MILLISECONDS.toMicros(FRAME_INTERVAL_MS);
        private Surface mInputSurface;
        private boolean mInputEnded;
        private long mLastFrameUs = -FRAME_INTERVAL_US;

        @Implementation
        protected Surface createInputSurface() {
            mInputSurface = new Surface(new SurfaceTexture(false));
            return mInputSurface;
        }

        @Implementation
        protected void signalEndOfInputStream() {
            queueSurfaceInput(0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            mInputEnded = true;
        }

        @Implementation
        @Override
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            long now = System.nanoTime() / 1000L;
            if (mInputSurface != null && !mInputEnded && now - mLastFrameUs >= FRAME_INTERVAL_US) {
                mLastFrameUs = now;
                queueSurfaceInput(CODED_FRAME_SIZE, 0);
            }
            return super.native_dequeueOutputBuffer(info, timeoutUs);
        }

        /** Timestamps are on the monotonic clock, as a surface's frames are. */
        private void queueSurfaceInput(int size, int flags) {
            int index = native_dequeueInputBuffer(0);
            if (index >= 0) {
                native_queueInputBuffer(index, 0, size, System.nanoTime() / 1000L, flags);
            }
        }
    }

    /**
     * The muxer writes the samples as Robolectric does and, on stop, appends a table of the
     * tracks (see Container), so the file and any copy of it can be read back.
     */
    @Implements(MediaMuxer.class)
    public static class DeviceMuxer extends ShadowMediaMuxer {
        private static final Map<Long, Container> sOpen = new ConcurrentHashMap<>();

        @RealObject
        private MediaMuxer mMuxer;

        @Implementation
        @Override
        protected void __constructor__(String path, int format) throws IOException {
            super.__constructor__(path, format);
            long handle = ReflectionHelpers.getField(mMuxer, "mNativeObject");
            sOpen.put(handle, new Container(path));
        }

        @Implementation
        protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
            int track = ShadowMediaMuxer.nativeAddTrack(handle, keys, values);
            sOpen.get(handle).addTrack(keys, values);
            return track;
        }

        @Implementation
        protected static void nativeSetOrientationHint(long handle, int degrees) {
            sOpen.get(handle).rotation = degrees;
        }

        @Implementation
        protected static void nativeWriteSampleData(long handle, int track, ByteBuffer buffer,
                int offset, int size, long presentationTimeUs, int flags) {
            ShadowMediaMuxer.nativeWriteSampleData(handle, track, buffer, offset, size, presentationTimeUs, flags);
            sOpen.get(handle).addSample(track, size, presentationTimeUs);
        }

        @Implementation
        protected static void nativeStop(long handle) {
            ShadowMediaMuxer.nativeStop(handle);
            try {
                sOpen.remove(handle).writeTable();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Reads the width, height, rotation and duration of a file the muxer wrote. */
    @Implements(MediaMetadataRetriever.class)
    public static class DeviceRetriever extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            Container container = Container.read(path);
            if (container != null) {
                int video = container.videoTrack();
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, video >= 0 ? "video/mp4" : "audio/mp4");
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(container.durationMs()));
                if (video >= 0) {
                    addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, container.get(video, MediaFormat.KEY_WIDTH));
                    addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, container.get(video, MediaFormat.KEY_HEIGHT));
                    addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(container.rotation));
                }
            }
            super.setDataSource(path);
        }
    }

    /** Gives the tracks and samples of a file the muxer wrote. */
    @Implements(MediaExtractor.class)
    public static class DeviceExtractor extends ShadowMediaExtractor {
        private static final AtomicInteger sOpened = new AtomicInteger();

        @Implementation
        @Override
        protected void setDataSource(String path) {
            Container container = Container.read(path);
            if (container == null) {
                super.setDataSource(path);
                return;
            }
            // Robolectric adds tracks to what is registered for a source, so each extractor
            // registers the file's tracks under a source name of its own.
            String source = path + "#" + sOpened.incrementAndGet();
            for (int i = 0; i < container.trackCount(); i++) {
                addTrack(DataSource.toDataSource(source), container.format(i), container.samples(i));
            }
            super.setDataSource(source);
        }
    }

    /** Plays a file the muxer wrote, for its duration, reporting its picture size. */
    @Implements(MediaPlayer.class)
    public static class DevicePlayer extends ShadowMediaPlayer {
        private int mVideoWidth;
        private int mVideoHeight;

        @Implementation
        @Override
        protected void setDataSource(String path) throws IOException {
            Container container = Container.read(path);
            if (container != null) {
                addMediaInfo(DataSource.toDataSource(path), new MediaInfo((int) container.durationMs(), 0));
                int video = container.videoTrack();
                if (video >= 0) {
                    int width = Integer.parseInt(container.get(video, MediaFormat.KEY_WIDTH));
                    int height = Integer.parseInt(container.get(video, MediaFormat.KEY_HEIGHT));
                    // The player shows the picture turned by the file's rotation.
                    boolean turned = container.rotation % 180 != 0;
                    mVideoWidth = turned ? height : width;
                    mVideoHeight = turned ? width : height;
                }
            }
            super.setDataSource(path);
        }

        @Implementation
        @Override
        protected int getVideoWidth() {
            return mVideoWidth;
        }

        @Implementation
        @Override
        protected int getVideoHeight() {
            return mVideoHeight;
        }
    }

    /**
     * The stand-in mp4 layout: the samples as the muxer wrote them, then a table of the tracks
     * (what an mp4 keeps in its moov box) as properties text, the table's length (4 bytes) and
     * TAG. Per track the table keeps the format values below and each sample's file offset and
     * size.
     */
    static final class Container {
        private static final byte[] TAG = "STANDMP4".getBytes(StandardCharsets.US_ASCII);
        private static final String[] INT_KEYS = {MediaFormat.KEY_WIDTH, MediaFormat.KEY_HEIGHT,
                MediaFormat.KEY_FRAME_RATE, MediaFormat.KEY_SAMPLE_RATE, MediaFormat.KEY_CHANNEL_COUNT};

        private final String mPath;
        private final Properties mTable;
        private final List<StringBuilder> mSamples = new ArrayList<>();
        private final List<long[]> mTimes = new ArrayList<>();
        private long mWritten;
        int rotation;

        Container(String path) {
            this(path, new Properties());
        }

        private Container(String path, Properties table) {
            mPath = path;
            mTable = table;
            rotation = Integer.parseInt(table.getProperty("rotation", "0"));
        }

        /** Null for a file that has no table. */
        static Container read(String path) {
            if (path == null || !new File(path).isFile()) {
                return null;
            }
            try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
                long end = file.length() - TAG.length - 4;
                if (end < 0) {
                    return null;
                }
                file.seek(end);
                int length = file.readInt();
                byte[] tag = new byte[TAG.length];
                file.readFully(tag);
                if (!Arrays.equals(tag, TAG) || length < 0 || length > end) {
                    return null;
                }
                byte[] text = new byte[length];
                file.seek(end - length);
                file.readFully(text);
                Properties table = new Properties();
                table.load(new StringReader(new String(text, StandardCharsets.UTF_8)));
                return new Container(path, table);
            } catch (IOException e) {
                return null;
            }
        }

        void addTrack(String[] keys, Object[] values) {
            int track = mSamples.size();
            for (int i = 0; i < keys.length; i++) {
                if (MediaFormat.KEY_MIME.equals(keys[i]) || values[i] instanceof Integer
                        && Arrays.asList(INT_KEYS).contains(keys[i])) {
                    mTable.setProperty("track." + track + "." + keys[i], String.valueOf(values[i]));
                }
            }
            mSamples.add(new StringBuilder());
            mTimes.add(new long[] {Long.MAX_VALUE, Long.MIN_VALUE});
        }

        void addSample(int track, int size, long presentationTimeUs) {
            StringBuilder samples = mSamples.get(track);
            samples.append(samples.length() == 0 ? "" : ",").append(mWritten).append(':').append(size);
            mWritten += size;
            long[] times = mTimes.get(track);
            times[0] = Math.min(times[0], presentationTimeUs);
            times[1] = Math.max(times[1], presentationTimeUs);
        }

        void writeTable() throws IOException {
            long durationUs = 0;
            for (int i = 0; i < mSamples.size(); i++) {
                mTable.setProperty("track." + i + ".samples", mSamples.get(i).toString());
                long[] times = mTimes.get(i);
                if (times[1] >= times[0]) {
                    durationUs = Math.max(durationUs, times[1] - times[0]);
                }
            }
            mTable.setProperty("tracks", String.valueOf(mSamples.size()));
            mTable.setProperty("rotation", String.valueOf(rotation));
            mTable.setProperty("duration", String.valueOf(durationUs / 1000L));
            StringWriter text = new StringWriter();
            mTable.store(text, null);
            byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(mPath, true))) {
                out.write(bytes);
                out.writeInt(bytes.length);
                out.write(TAG);
            }
        }

        int trackCount() {
            return Integer.parseInt(mTable.getProperty("tracks", "0"));
        }

        long durationMs() {
            return Long.parseLong(mTable.getProperty("duration", "0"));
        }

        String get(int track, String key) {
            return mTable.getProperty("track." + track + "." + key);
        }

        /** The first video track, or -1. */
        int videoTrack() {
            for (int i = 0; i < trackCount(); i++) {
                if (get(i, MediaFormat.KEY_MIME).startsWith("video/")) {
                    return i;
                }
            }
            return -1;
        }

        MediaFormat format(int track) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, get(track, MediaFormat.KEY_MIME));
            for (String key : INT_KEYS) {
                if (get(track, key) != null) {
                    format.setInteger(key, Integer.parseInt(get(track, key)));
                }
            }
            format.setLong(MediaFormat.KEY_DURATION, TimeUnit.MILLISECONDS.toMicros(durationMs()));
            if (track == videoTrack() && rotation != 0) {
                format.setInteger(MediaFormat.KEY_ROTATION, rotation);
            }
            return format;
        }

        /** The track's samples, back to back. */
        byte[] samples(int track) {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            try (RandomAccessFile file = new RandomAccessFile(mPath, "r")) {
                for (String sample : TextUtils.split(get(track, "samples"), ",")) {
                    String[] offsetAndSize = sample.split(":");
                    byte[] bytes = new byte[Integer.parseInt(offsetAndSize[1])];
                    file.seek(Long.parseLong(offsetAndSize[0]));
                    file.readFully(bytes);
                    result.write(bytes);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return result.toByteArray();
        }
    }

    /**
     * The media store's provider (authority "media") for images and videos on external storage,
     * kept in an in-memory database. As the platform's provider did, it puts the selection in
     * parentheses after WHERE unchanged, fills in the bucket of each new row from its file's
     * folder, and takes projections as SQL expressions.
     */
    public static class MediaProvider extends ContentProvider {
        private static final String IMAGES = "images";
        private static final String VIDEO = "video";
        private static final int IMAGES_ALL = 1;
        private static final int IMAGES_ID = 2;
        private static final int VIDEO_ALL = 3;
        private static final int VIDEO_ID = 4;

        private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        private SQLiteDatabase mDatabase;

        @Override
        public boolean onCreate() {
            mMatcher.addURI(MediaStore.AUTHORITY, "external/images/media", IMAGES_ALL);
            mMatcher.addURI(MediaStore.AUTHORITY, "external/images/media/#", IMAGES_ID);
            mMatcher.addURI(MediaStore.AUTHORITY, "external/video/media", VIDEO_ALL);
            mMatcher.addURI(MediaStore.AUTHORITY, "external/video/media/#", VIDEO_ID);
            mDatabase = new SQLiteOpenHelper(getContext(), null, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    String common = MediaStore.MediaColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + MediaStore.MediaColumns.DATA + " TEXT, "
                            + MediaStore.MediaColumns.SIZE + " INTEGER, "
                            + MediaStore.MediaColumns.DISPLAY_NAME + " TEXT, "
                            + MediaStore.MediaColumns.TITLE + " TEXT, "
                            + MediaStore.MediaColumns.MIME_TYPE + " TEXT, "
                            + MediaStore.MediaColumns.DATE_ADDED + " INTEGER, "
                            + MediaStore.MediaColumns.DATE_MODIFIED + " INTEGER, "
                            + MediaStore.MediaColumns.DATE_TAKEN + " INTEGER, "
                            + MediaStore.MediaColumns.WIDTH + " INTEGER, "
                            + MediaStore.MediaColumns.HEIGHT + " INTEGER, "
                            + MediaStore.MediaColumns.BUCKET_ID + " TEXT, "
                            + MediaStore.MediaColumns.BUCKET_DISPLAY_NAME + " TEXT, "
                            + MediaStore.Images.ImageColumns.LATITUDE + " DOUBLE, "
                            + MediaStore.Images.ImageColumns.LONGITUDE + " DOUBLE";
                    db.execSQL("CREATE TABLE " + IMAGES + " (" + common + ", "
                            + MediaStore.Images.ImageColumns.ORIENTATION + " INTEGER)");
                    db.execSQL("CREATE TABLE " + VIDEO + " (" + common + ", "
                            + MediaStore.Video.VideoColumns.RESOLUTION + " TEXT, "
                            + MediaStore.Video.VideoColumns.DURATION + " INTEGER)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            }.getWritableDatabase();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            List<String> args = new ArrayList<>();
            String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection))
                    + " FROM " + table(uri) + where(uri, selection, selectionArgs, args)
                    + (TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder);
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            int match = mMatcher.match(uri);
            if (match != IMAGES_ALL && match != VIDEO_ALL) {
                throw new IllegalArgumentException("Unknown URL " + uri);
            }
            ContentValues row = new ContentValues(values);
            long now = System.currentTimeMillis() / 1000L;
            String path = row.getAsString(MediaStore.MediaColumns.DATA);
            if (path != null) {
                File file = new File(path);
                File folder = file.getParentFile();
                if (folder != null) {
                    row.put(MediaStore.MediaColumns.BUCKET_ID,
                            String.valueOf(folder.getPath().toLowerCase(Locale.ROOT).hashCode()));
                    row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, folder.getName());
                }
                if (!row.containsKey(MediaStore.MediaColumns.DATE_MODIFIED) && file.exists()) {
                    row.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000L);
                }
            }
            if (!row.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
                row.put(MediaStore.MediaColumns.DATE_ADDED, now);
            }
            long id = mDatabase.insert(table(uri), null, row);
            if (id < 0) {
                return null;
            }
            Uri result = ContentUris.withAppendedId(uri, id);
            getContext().getContentResolver().notifyChange(result, null);
            return result;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            List<String> args = new ArrayList<>();
            String where = where(uri, selection, selectionArgs, args);
            int count = mDatabase.update(table(uri), values,
                    where.isEmpty() ? null : where.substring(" WHERE ".length()), args.toArray(new String[0]));
            if (count > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
            return count;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            List<String> args = new ArrayList<>();
            String where = where(uri, selection, selectionArgs, args);
            int count = mDatabase.delete(table(uri),
                    where.isEmpty() ? null : where.substring(" WHERE ".length()), args.toArray(new String[0]));
            if (count > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
            return count;
        }

        @Override
        public String getType(Uri uri) {
            switch (mMatcher.match(uri)) {
                case IMAGES_ALL:
                    return "vnd.android.cursor.dir/image";
                case IMAGES_ID:
                    return "vnd.android.cursor.item/image";
                case VIDEO_ALL:
                    return "vnd.android.cursor.dir/video";
                case VIDEO_ID:
                    return "vnd.android.cursor.item/video";
                default:
                    return null;
            }
        }

        private String table(Uri uri) {
            switch (mMatcher.match(uri)) {
                case IMAGES_ALL:
                case IMAGES_ID:
                    return IMAGES;
                case VIDEO_ALL:
                case VIDEO_ID:
                    return VIDEO;
                default:
                    throw new IllegalArgumentException("Unknown URL " + uri);
            }
        }

        /**
         * " WHERE ..." (or "") for the uri's row id and the selection, filling args in order. The
         * id comes first so that a selection that goes on past its parenthesis (such as "1) GROUP
         * BY 1,(2") still ends the statement's WHERE part.
         */
        private String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
            List<String> parts = new ArrayList<>();
            int match = mMatcher.match(uri);
            if (match == IMAGES_ID || match == VIDEO_ID) {
                parts.add(MediaStore.MediaColumns._ID + " = ?");
                args.add(uri.getLastPathSegment());
            }
            if (!TextUtils.isEmpty(selection)) {
                parts.add("(" + selection + ")");
                if (selectionArgs != null) {
                    args.addAll(Arrays.asList(selectionArgs));
                }
            }
            return parts.isEmpty() ? "" : " WHERE " + TextUtils.join(" AND ", parts);
        }
    }
}
