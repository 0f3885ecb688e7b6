/*
 * Runs a filter chain in real time on frames from a video input, doing all GL work on one
 * GLThread. Setters only record values and changed flags on the caller's thread. update then runs
 * on the GL thread and blocks the caller: it rebuilds the FilterChain and its asset textures when
 * the filter changed, initializes the input and outputs when they changed, and rebinds them to the
 * chain. Each frame from the input's SurfaceTexture queues updateTexImage on the GL thread and,
 * while running, requests a render; the renderer runs the chain and logs timing. setFilter must
 * precede update, and release frees the chain on the GL thread.
 */
package com.kakao.fotolab.corinne.core;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;

import com.kakao.fotolab.corinne.FilterAssetManager;
import com.kakao.fotolab.corinne.gl.GLContext;
import com.kakao.fotolab.corinne.gl.GLTexture;
import com.kakao.fotolab.corinne.gl.GLThread;
import com.kakao.fotolab.corinne.io.FilterOutput;
import com.kakao.fotolab.corinne.io.VideoInput;
import com.kakao.fotolab.corinne.utils.L;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * realtime video preview 를 위한 필터 플로우.
 */
public class VideoFlow implements SurfaceTexture.OnFrameAvailableListener {

    private final GLContext mContext;
    private final FilterFactory mFactory;
    private final GLThread mGLThread;
    /**
     * When true, each arriving frame cancels the chain's in-progress run. That run then returns
     * false and is counted as a dropped frame.
     */
    private final boolean mDropFrame;
    /**
     * Set by run(true) and consumed by the next onFrameAvailable, which updates the texture but
     * does not request a render for that one frame.
     */
    private boolean mSkipFirstFrame = false;

    /**
     * Atomic because it is written from the caller's thread and read by the renderer on the GL
     * thread.
     */
    private final AtomicBoolean mIsRunning = new AtomicBoolean(false);

    private FilterInfo mFilterInfo;
    private VideoInput mChainInput;
    private FilterChain mChain;

    private List<FilterOutput> mChainOutputs;
    private Adjustment<GLTexture> mPostProcessor;

    /**
     * Id of the input node named "source", or -1 if the filter has none; the live video input is
     * bound to this node.
     */
    private int mChainInputNodeId;
    /**
     * Textures uploaded from asset bitmaps for the non-source input nodes; releaseChain deletes
     * them.
     */
    private List<GLTexture> mChainData;

    /**
     * Set by the setters and cleared only at the end of update, so several changes made between
     * updates are applied together.
     */
    private boolean mFilterChanged;
    private boolean mInputChanged;
    private boolean mOutputChanged;
    private int mFrames;
    private long mStartTime;

    public VideoFlow(GLContext mGLContext, GLThread glThread, FilterFactory factory) {
        this(mGLContext, glThread, factory, true);
    }

    public VideoFlow(GLContext glContext, GLThread glThread, FilterFactory factory, boolean dropFrame) {
        mContext = glContext;
        mFactory = factory;
        mDropFrame = dropFrame;
        mChainOutputs = new ArrayList<>();
        mGLThread = glThread;
        mGLThread.setRenderer(new Runnable() {
            @Override
            public void run() {
                if (mIsRunning.get()) {
                    if (!mChain.run()) {
                        // The percentage uses counters kept by onFrameAvailable and the renderer;
                        // for example, 3 dropped out of 200 frames logs 1.5%.
                        L.d("Frame dropped(cancelled) - %.1f%%", (++droppedFrameCount * 100f) / frameCount);
                    }
                }
                logFPS();
            }
        });
    }

    /**
     * Averages milliseconds per frame over windows longer than one second; for example, 30 frames
     * over 1020 ms logs 34.0 ms/frame and then resets the window.
     */
    private void logFPS() {
        ++mFrames;
        long t = System.currentTimeMillis();
        if (t - mStartTime > 1000) {
            L.d("render: %f ms/frame", (((float) (t - mStartTime)) / mFrames));
            mFrames = 0;
            mStartTime = t;
        }
    }

    private long frameCount;
    private long droppedFrameCount;

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        frameCount++;
        // Both counters are reset together so the drop ratio stays consistent and frameCount
        // cannot overflow.
        if (frameCount == Long.MAX_VALUE) {
            frameCount = 1;
            droppedFrameCount = 0L;
        }

        if (mDropFrame) {
            if (mChain != null) {
                mChain.cancel();
            }
        }
        // updateTexImage must be called on the thread that owns the GL context, so it is queued.
        // Errors are logged so one bad frame does not end the event.
        mGLThread.queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    mChainInput.updateTexImage();
                } catch (Exception e) {
                    L.e(e);
                }
            }
        });
        // The texture is updated even when not running or when skipping a frame, so the
        // SurfaceTexture keeps consuming frames; only rendering is gated.
        if (mIsRunning.get()) {
            if (mSkipFirstFrame) {
                mSkipFirstFrame = false;
            } else {
                mGLThread.requestRender();
            }
        }
    }

    public void update() {
        if (mFilterInfo == null) {
            throw new IllegalStateException();
        }
        // The latch makes update synchronous. Counting down in finally releases the caller even if
        // initialization throws on the GL thread.
        final CountDownLatch latch = new CountDownLatch(1);
        mGLThread.queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    // The chain is rebuilt first so later bindings target the new chain. A new
                    // chain needs its input and outputs rebound even if those did not change,
                    // hence the combined conditions below.
                    if (mFilterChanged) {
                        updateChain();
                    }
                    if (mInputChanged) {
                        mChainInput.initialize(mContext);
                        // The listener is attached after initialize, which sets up the input's
                        // SurfaceTexture.
                        mChainInput.getSurfaceTexture().setOnFrameAvailableListener(VideoFlow.this);
                    }
                    if (mOutputChanged) {
                        for (FilterOutput output : mChainOutputs) {
                            output.initialize(mContext);
                        }
                    }
                    if (mInputChanged || mFilterChanged) {
                        mChain.setInput(mChainInputNodeId, mChainInput);
                    }
                    if (mOutputChanged || mFilterChanged) {
                        mChain.setOutputs(mChainOutputs);
                    }
                    // The post processor is rebound on every update, including when it is null.
                    mChain.setPostProcessor(mPostProcessor);
                    mFilterChanged = false;
                    mInputChanged = false;
                    mOutputChanged = false;
                } finally {
                    latch.countDown();
                }
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            L.e(e);
        }
    }

    public VideoFlow setInput(VideoInput input) {
        // Identity comparison means that passing the same input again does not reinitialize it.
        mInputChanged = mChainInput!= input;
        mChainInput = input;
        return this;
    }

    public VideoFlow setFilter(FilterInfo chainInfo) {
        // Passing the same FilterInfo instance again does not rebuild the chain.
        mFilterChanged = mFilterInfo != chainInfo;
        mFilterInfo = chainInfo;
        return this;
    }

    public VideoFlow setPostProcessor(Adjustment<GLTexture> postProcessor) {
        mPostProcessor = postProcessor;
        return this;
    }

    public VideoFlow addOutput(FilterOutput output) {
        // Duplicates, as judged by equals, are ignored and leave the changed flag untouched.
        if (!mChainOutputs.contains(output)) {
            mChainOutputs.add(output);
            mOutputChanged = true;
        }
        return this;
    }

    public boolean removeOutput(FilterOutput output) {
        boolean removed = mChainOutputs.remove(output);
        if (removed) {
            mOutputChanged = true;
        }
        return removed;
    }

    /**
     * Ignored until the first update has built a chain.
     */
    public void setParam(String nodeName, Object param) {
        if (mChain != null) {
            mChain.setParam(nodeName, param);
        }
    }

    public void run() {
        run(false);
    }

    /**
     * Only sets flags; rendering starts with the next frame that arrives.
     */
    public void run(boolean skipFirstFrame) {
        mIsRunning.set(true);
        mSkipFirstFrame = skipFirstFrame;
    }

    /**
     * The in-flight chain run is cancelled before the running flag is cleared.
     */
    public void stop() {
        if (mChain != null) {
            mChain.cancel();
        }
        mIsRunning.set(false);
    }

    public boolean isRunning() {
        return mIsRunning.get();
    }

    /**
     * Frees the old chain and its textures, then builds a new chain from mFilterInfo. The source
     * input only records its id; every other input is loaded by node name from FilterAssetManager,
     * uploaded to a texture, kept for later deletion and registered on the chain. A missing asset
     * throws RuntimeException.
     */
    private void updateChain() {
        releaseChain();

        if (mChainData == null) {
            mChainData = new ArrayList<>();
        } else {
            mChainData.clear();
        }

        mChain = new FilterChain(mContext, mFilterInfo, mFactory);
        mChainInputNodeId = -1;
        for (FilterInfoNode inputNode : mFilterInfo.getInputNodes()) {
            if (inputNode.isSourceInputNode()) {
                mChainInputNodeId = inputNode.id;
                continue;
            }
            Bitmap assetImage = FilterAssetManager.getInstance().getAssetImage(inputNode.name);
            if (assetImage == null) {
                throw new RuntimeException("no input bitmap!");
            }
            GLTexture input = GLTexture.create(assetImage);
            mChainData.add(input);
            mChain.setData(inputNode.id, input);
            // The bitmap is recycled once its pixels are in the GL texture.
            assetImage.recycle();
        }
    }

    /**
     * The listener is detached on the caller's thread, and chain release is queued on the GL
     * thread without waiting for it.
     */
    public void release() {
        stop();
        mChainInput.getSurfaceTexture().setOnFrameAvailableListener(null);
        mGLThread.queueEvent(new Runnable() {
            @Override
            public void run() {
                releaseChain();
            }
        });
    }

    /**
     * Deletes the textures but leaves the list unchanged; updateChain clears the list before
     * reuse.
     */
    private void releaseChain() {
        if (mChain != null) {
            mChain.release();
            mChain = null;
        }
        if (mChainData != null) {
            for (GLTexture input : mChainData) {
                input.delete();
            }
        }
    }
}
