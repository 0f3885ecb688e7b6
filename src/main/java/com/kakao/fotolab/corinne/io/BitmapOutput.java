/*
 * Renders filtered textures into an offscreen output texture, optionally scaled, and exposes the
 * result as a bitmap or as raw pixel data. initialize builds a pass-through shader program, a
 * renderer that targets the output texture, and a SurfaceTexture on that texture; it must run
 * before process or capture. process resizes the target to the scaled input size and draws the
 * input. When a data listener is set, process then reads the pixels back and passes them on with
 * the surface timestamp. capture reads the renderer's bitmap either directly or through a GL task
 * with a callback.
 */
package com.kakao.fotolab.corinne.io;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;

import com.kakao.fotolab.corinne.FilterEngine;
import com.kakao.fotolab.corinne.gl.GLContext;
import com.kakao.fotolab.corinne.gl.GLProgram;
import com.kakao.fotolab.corinne.gl.GLTexture;
import com.kakao.fotolab.corinne.gl.GLTextureRenderer;
import com.kakao.fotolab.corinne.gl.GLThreadExecutionCallback;

import java.nio.ByteBuffer;

/**
 * FilterOutput implementation class to retrieve filter output
 * into a bitmap.
 */
public class BitmapOutput implements FilterOutput {
    private GLTexture mOutputTexture;
    private GLTextureRenderer mRenderer;
    private SurfaceTexture mSurface;

    /**
     * readPixels receives this array, and its two entries are then reported to the listener as
     * width and height; the same array is reused every frame.
     */
    int[] mReadPixelOutputSize = new int[2];
    private OutputDataListener mOutputDataListener;

    /**
     * Multiplier for the input size in process; setScale keeps it above zero.
     */
    private double mScale = 1.0;

    @Override
    public void initialize(GLContext glContext) {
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
        GLProgram program =
                glContext.getGLProgramManager().getProgram(vertexShader,
                        fragmentShader);

        mRenderer = new GLTextureRenderer(program);

        // Starts at 1x1; process calls update with each frame's scaled size.
        mOutputTexture = GLTexture.create(1, 1);
        mSurface = new SurfaceTexture(mOutputTexture.getName());

        mRenderer.setTexture(mOutputTexture);
    }

    @Override
    public void process(GLTexture input) {
        // Rounded scaled size: a 1001x750 input at scale 0.5 gives 501x375, since Math.round
        // rounds 500.5 up.
        mOutputTexture.update((int) Math.round(input.getWidth() * mScale),
                (int) Math.round(input.getHeight() * mScale));

        mRenderer.render(input);

        if (mOutputDataListener != null) {
            ByteBuffer data = mRenderer.readPixels(mReadPixelOutputSize);
            mOutputDataListener.onProcessed(data, mReadPixelOutputSize[0], mReadPixelOutputSize[1],
                    mSurface.getTimestamp());
        }
    }

    @Override
    public Bitmap capture() {
        // Reads the renderer's bitmap on the calling thread, unlike the callback form, which
        // schedules the read as a GL task.
        return mRenderer.getBitmap();
    }

    @Override
    public void capture(final FilterOutputCaptureCallback callback) {
        final Bitmap[] captured = new Bitmap[1];
        FilterEngine.instance().executeAsync(new FilterEngine.GLTask() {
            @Override
            public void execute(GLContext glContext) {
                // The bitmap is read inside the GL task. A per-call holder keeps it until the
                // completion callback hands it over.
                captured[0] = mRenderer.getBitmap();
            }
        }, new GLThreadExecutionCallback() {
            @Override
            public void onExecuted() {
                callback.onCaptured(captured[0]);
            }
        });
    }

    public void setScale(double scale) {
        // Zero or negative scale is rejected, as it would give an empty or negative output size.
        if (scale <= 0) {
            throw new IllegalArgumentException("scale: " + scale);
        }
        mScale = scale;
    }

    public void setDataListener(OutputDataListener l) {
        mOutputDataListener = l;
    }

    @Override
    public void release() {
        // Null checks let release run even if initialize never did.
        if (mSurface != null) {
            mSurface.release();
        }
        if (mOutputTexture != null) {
            mOutputTexture.delete();
        }
    }
}
