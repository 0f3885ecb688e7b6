/*
 * Displays filtered textures on a Surface, SurfaceHolder or SurfaceTexture through an EGL window
 * surface, and can read the shown frame back as a bitmap. initialize builds a pass-through program
 * and a surface renderer once, and flags the window surface for creation. process creates the
 * surface on demand and makes it current. It then renders with the current size, scale type and
 * rotation, swaps buffers, notifies the listener and calls the no-argument makeCurrent. setSize
 * flags recreation on a size change. Both capture forms run captureBitmap as a GL task: one blocks
 * on a latch and one hands over through a callback.
 */
package com.kakao.fotolab.corinne.io;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.kakao.fotolab.corinne.FilterEngine;
import com.kakao.fotolab.corinne.gl.GLContext;
import com.kakao.fotolab.corinne.gl.GLProgram;
import com.kakao.fotolab.corinne.gl.GLSurfaceRenderer;
import com.kakao.fotolab.corinne.gl.GLTexture;
import com.kakao.fotolab.corinne.gl.GLThreadExecutionCallback;
import com.kakao.fotolab.corinne.utils.L;

import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * FilterOutput implementation class to display filter output on given surface.
 */
public class SurfaceOutput implements FilterOutput {
    private GLContext mContext;

    private GLSurfaceRenderer mRenderer;

    /**
     * Holds EGL_NO_SURFACE until process first creates the window surface, and again after
     * release; captureBitmap yields null while it does.
     */
    private EGLSurface mEglSurface = EGL10.EGL_NO_SURFACE;
    private Object mSurface;
    /**
     * Set by initialize and by setSize on a change; the next process then destroys and recreates
     * the window surface.
     */
    private boolean mNeedCreateSurface;

    /**
     * Makes repeated initialize and release calls do nothing.
     */
    private boolean mInitialized;
    private GLProgram mProgram;

    private OutputProcessedListener mOutputProcessedListener;
    private OutputDataListener mOutputDataListener;
    private int mWidth;
    private int mHeight;
    private int mRotation;
    private ScaleType mScaleType;
    private Matrix mFlipMatrix;
    /**
     * Result slot written by captureBitmap inside a GL task and read back by both capture forms.
     */
    private Bitmap mCaptured;

    /**
     * Callback function to get notified about output processing state.
     */
    public interface OutputProcessedListener {
        /**
         * Called when output has been processed.
         */
        void onProcessed();
    }

    public SurfaceOutput(Object surface) {
        if (surface == null) {
            throw new IllegalArgumentException("surface is null");
        }
        // Only these three types are accepted; the object is later passed as-is to
        // createWindowSurface.
        if (!(surface instanceof Surface) && !(surface instanceof SurfaceHolder)
                && !(surface instanceof SurfaceTexture)) {
            throw new IllegalArgumentException("surface must be a one of Surface, SurfaceHolder or "
                    + "SurfaceTexture");
        }
        mSurface = surface;
        mInitialized = false;
        mScaleType = ScaleType.FIT;
        mRotation = 0;
        mFlipMatrix = new Matrix();
        // Top-to-bottom mirror applied to each read-back bitmap in captureBitmap.
        mFlipMatrix.preScale(1.0f, -1.0f);
    }

    public void setListener(OutputProcessedListener l) {
        mOutputProcessedListener = l;
    }

    public void setDataListener(OutputDataListener l) {
        mOutputDataListener = l;
    }

    @Override
    public void initialize(GLContext glContext) {
        if (!mInitialized) {
            mContext = glContext;
            String vertexShader =
                    "attribute vec4 a_position;                 \n"
                            + "attribute vec2 a_texCoord;                 \n"
                            + "varying vec2 v_texCoord;                   \n"
                            + "uniform mat4 u_mvpMatrix;                  \n"
                            + "void main()                                \n"
                            + "{                                          \n"
                            + "   gl_Position = u_mvpMatrix * a_position; \n"
                            + "   v_texCoord = a_texCoord;                \n"
                            + "}                                          \n";
            String fragmentShader =
                    "precision highp float;                               \n"
                            + "uniform sampler2D texOrigin;                         \n"
                            + "varying vec2 v_texCoord;                             \n"
                            + "void main() {                                        \n"
                            + "   vec4 colorRgba = texture2D(texOrigin, v_texCoord);\n"
                            + "   gl_FragColor = colorRgba;                         \n"
                            + "}                                                    \n";
            mProgram =
                    mContext.getGLProgramManager().getProgram(vertexShader,
                            fragmentShader);
            mRenderer = new GLSurfaceRenderer(mProgram);
            mInitialized = true;
            mNeedCreateSurface = true;
        }
    }

    @Override
    public Bitmap capture() {
        final CountDownLatch latch = new CountDownLatch(1);
        // Cleared first so an interrupted wait returns null rather than an earlier capture.
        mCaptured = null;
        FilterEngine.instance().execute(new FilterEngine.GLTask() {
            @Override
            public void execute(GLContext glContext) {
                captureBitmap();
                latch.countDown();
            }
        });
        try {
            // Blocks until the GL task has run captureBitmap and counted down; on interruption the
            // wait ends early and the interruption is only logged.
            latch.await();
        } catch (InterruptedException e) {
            L.e(e);
        }
        return mCaptured;
    }

    @Override
    public void capture(final FilterOutputCaptureCallback l) {
        // A per-call holder keeps each capture's bitmap until its own callback hands it over.
        final Bitmap[] captured = new Bitmap[1];
        FilterEngine.instance().executeAsync(new FilterEngine.GLTask() {
            @Override
            public void execute(GLContext glContext) {
                captureBitmap();
                // Copied within the same task, so the callback gets this task's result even if
                // mCaptured is written again before onExecuted runs.
                captured[0] = mCaptured;
            }
        }, new GLThreadExecutionCallback() {
            @Override
            public void onExecuted() {
                l.onCaptured(captured[0]);
            }
        });
    }

    private void captureBitmap() {
        // No window surface exists before the first process or after release, so there is nothing
        // to read.
        if (mEglSurface == EGL10.EGL_NO_SURFACE) {
            mCaptured = null;
        } else {
            // The output surface is made current only when another surface is current.
            if (!mContext.getCurrentSurface().equals(mEglSurface)) {
                mContext.makeCurrent(mEglSurface);
            }
            Bitmap output = null;
            try {
                output = mRenderer.getBitmap();
                // The copy applies mFlipMatrix, so the returned bitmap is the read-back mirrored
                // vertically; the unflipped read is recycled in finally.
                mCaptured = Bitmap.createBitmap(output, 0, 0, output.getWidth(), output.getHeight(),
                        mFlipMatrix, false);
            } catch (OutOfMemoryError e) {
                mCaptured = null;
                L.e(e);
            } finally {
                if (output != null && !output.isRecycled()) {
                    output.recycle();
                }
            }
            mContext.makeCurrent();
        }
    }

    @Override
    public void process(GLTexture input) {
        // Recreates the surface when initialize or setSize flagged it, or while none exists yet.
        if (mNeedCreateSurface || mEglSurface == EGL10.EGL_NO_SURFACE) {
            createEglWindowSurface();
            mNeedCreateSurface = false;
        }
        // If no surface could be made, the frame is skipped entirely, listener included.
        if (mEglSurface != EGL10.EGL_NO_SURFACE) {
            // Make sure the output surface is the current surface
            if (!mContext.getCurrentSurface().equals(mEglSurface)) {
                mContext.makeCurrent(mEglSurface);
            }

            // render image
            mRenderer.setOutSize(mWidth, mHeight);
            // Scale type and rotation are pushed each frame, so their setters take effect at the
            // next process without recreating the surface.
            mRenderer.setScaleType(mScaleType);
            mRenderer.setRotation(mRotation);
            mRenderer.render(input);
            // The listener fires only after the buffer swap.
            mContext.swapBuffers(mEglSurface);

            if (mOutputProcessedListener != null) {
                mOutputProcessedListener.onProcessed();
            }
            mContext.makeCurrent();
        }
    }

    public void setSize(int width, int height) {
        // Only a real change flags recreation; the same size keeps the existing surface.
        if (width != mWidth || height != mHeight) {
            mNeedCreateSurface = true;
        }

        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setScaleType(ScaleType scaleType) {
        mScaleType = scaleType;
    }

    public ScaleType getScaleType() {
        return mScaleType;
    }

    public void setRotation(int rotation) {
        mRotation = rotation;
    }

    public int getRotation() {
        return mRotation;
    }

    private void createEglWindowSurface() {
        // Switches away from the old surface before destroying it.
        if (mContext.getCurrentSurface().equals(mEglSurface)) {
            mContext.makeCurrent();
        }
        if (mEglSurface != EGL10.EGL_NO_SURFACE) {
            mContext.destroySurface(mEglSurface);
        }
        mEglSurface = mContext.createWindowSurface(mSurface);
    }

    @Override
    public void release() {
        // Does nothing unless initialized; afterwards initialize sets everything up again.
        if (mInitialized) {
            // Detach the output surface before destroying it
            if (mContext.getCurrentSurface().equals(mEglSurface)) {
                mContext.makeCurrent();
            }
            if (mEglSurface != EGL10.EGL_NO_SURFACE) {
                mContext.destroySurface(mEglSurface);
            }
            mRenderer.release();
            // Evicts the program obtained from the manager in initialize.
            mContext.getGLProgramManager().evict(mProgram);

            // Reset so that after a new initialize, process creates a fresh surface.
            mEglSurface = EGL10.EGL_NO_SURFACE;
            mRenderer = null;
            mProgram = null;
            mInitialized = false;
        }
    }
}
