/*
 * Renders video frames onto a TextureView's SurfaceTexture through OpenGL, with a shader that
 * keeps pixels inside a circle and makes the rest transparent. The constructor starts a GL thread,
 * initializes the input, output and filter on it, and blocks until that finishes. A player draws
 * into getInputSurface. Each new frame queues a texture update and, while running, requests a
 * render that filters the frame and pushes it to the screen. setInputSize has to come before
 * setCropRect, since the crop math divides by the video size. run and stop toggle the flag checked
 * by both the frame callback and the render step.
 */
package com.kakao.selka.preview;

import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.support.annotation.NonNull;
import android.view.Surface;

import com.kakao.fotolab.corinne.core.Filter;
import com.kakao.fotolab.corinne.gl.GLContext;
import com.kakao.fotolab.corinne.gl.GLProgram;
import com.kakao.fotolab.corinne.gl.GLTexture;
import com.kakao.fotolab.corinne.gl.GLTextureRenderer;
import com.kakao.fotolab.corinne.gl.GLThread;
import com.kakao.fotolab.corinne.io.SurfaceOutput;
import com.kakao.fotolab.corinne.io.VideoInput;
import com.kakao.selka.util.L;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class CircleVideoRenderer implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Read on the GL thread and on the frame-callback thread, hence atomic.
     */
    private final AtomicBoolean mIsRunning = new AtomicBoolean(false);
    private final GLContext mGLContext;
    private final GLThread mGLThread;
    private final VideoInput mVideoInput;
    private final SurfaceOutput mScreenOutput;
    private final int mViewWidth;
    private final int mViewHeight;
    private int mVideoWidth;
    private int mVideoHeight;
    private CircleFilter mFilter;

    public CircleVideoRenderer(@NonNull SurfaceTexture surface, int viewWidth, int viewHeight) {
        mViewWidth = viewWidth;
        mViewHeight = viewHeight;

        mGLContext = new GLContext();
        mGLThread = new GLThread(mGLContext);
        mGLThread.start();
        mVideoInput = new VideoInput();
        mScreenOutput = new SurfaceOutput(surface);
        mScreenOutput.setSize(viewWidth, viewHeight);
        L.d("Renderer start");

        // The latch makes the constructor wait until mFilter and the input surface exist, so
        // getInputSurface and setCropRect can be called right after construction.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        mGLThread.queueEvent(() -> {
            L.d("Renderer init");
            mFilter = new CircleFilter(mGLContext);
            mVideoInput.initialize(mGLContext);
            mVideoInput.setSize(viewWidth, viewHeight);
            // New decoded frames arrive through onFrameAvailable below.
            mVideoInput.getSurfaceTexture().setOnFrameAvailableListener(this);
            mScreenOutput.initialize(mGLContext);
            L.d("Renderer init end");
            countDownLatch.countDown();
        });

        try {
            // If interrupted, the constructor logs and continues without waiting for
            // initialization.
            countDownLatch.await();
        } catch (InterruptedException e) {
            L.w("Renderer init failed");
        }

        // The renderer starts stopped; nothing is drawn until run() is called.
        mIsRunning.set(false);
        mGLThread.setRenderer(new Runnable() {
            @Override
            public void run() {
                if (mIsRunning.get()) {
                    final Map<String, GLTexture> inputs = new HashMap<>();
                    // The key "texOrigin" must match the sampler uniform name in the fragment
                    // shader.
                    inputs.put("texOrigin", mVideoInput.get());
                    GLTexture output = mFilter.execute(inputs);
                    mScreenOutput.process(output);
                    // The filter's output texture is returned to the pool after each frame is
                    // shown.
                    mGLContext.getGLTexturePool().release(output);
                }
            }
        });
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // updateTexImage is queued onto the GL thread that owns the texture. Frames keep being
        // latched while stopped, but a render is requested only while running.
        mGLThread.queueEvent(() -> mVideoInput.updateTexImage());
        if (mIsRunning.get()) {
            mGLThread.requestRender();
        }
    }

    public void run() {
        mIsRunning.set(true);
    }

    public void stop() {
        mIsRunning.set(false);
    }

    public void release() {

    }

    public Surface getInputSurface() {
        L.d("Renderer inputSurface %s", mVideoInput.getSurface());
        return mVideoInput.getSurface();
    }

    public void setInputSize(int width, int height) {
        L.d("Renderer inputSize %s %s", width, height);
        mVideoWidth = width;
        mVideoHeight = height;
    }

    /**
     * Turns a crop rect in video pixels into shader uniforms and a vertex matrix. For a 1280x720
     * video with rect (280,0)-(1000,720): x=640 and y=360. ratio=(720/1280)*(720/720)=0.5625,
     * radius=720/1280/2=0.28125, and center=(0.5, 0.5*0.5625=0.28125).
     */
    public void setCropRect(RectF rect) {
        L.d("cropREct %s %s %s %s %s", rect, mViewWidth, mViewHeight, mVideoWidth, mVideoHeight);
        float x = rect.centerX();
        // Mirrors the rect's vertical center within the video height.
        float y = mVideoHeight - rect.centerY();
        // The shader multiplies texture y by this ratio, so the circle is measured in a space
        // whose vertical scale matches the rect's proportions.
        float ratio = ((float)mVideoHeight / mVideoWidth) * (rect.width() / rect.height());
        mFilter.setRatio(ratio);
        mFilter.setRadius(rect.width() / mVideoWidth / 2);
        // Center y is scaled by the same ratio so it lies in the same space as the shader's scaled
        // coordinate.
        mFilter.setCenter(x / mVideoWidth, (y / mVideoHeight) * ratio);

        // mvpMatrix

        float[] mvpMatrix = new float[16];
        Matrix.setIdentityM(mvpMatrix, 0);
        // Scales the quad so the crop rect fills the view (1280/720≈1.78 and 1 in the example),
        // then shifts it by the rect center's offset from the middle in normalized units. A rect
        // centered at x=320 of 1280 shifts by 1-0.5=0.5, and a centered rect gives 0.
        Matrix.scaleM(mvpMatrix, 0, mvpMatrix, 0, (float)mVideoWidth / rect.width(), (float) mVideoHeight / rect.height(), 1f);
        Matrix.translateM(mvpMatrix, 0, mvpMatrix, 0, 1 - x / mVideoWidth * 2, 1 - y / mVideoHeight * 2, 0f);
        mFilter.setMatrix(mvpMatrix);
    }

    /**
     * A single-input filter whose uniforms are pushed from the fields below before each draw.
     */
    private static class CircleFilter extends Filter {
        public static final String UNIFORM_CENTER = "center";
        public static final String UNIFORM_RADIUS = "radius";
        public static final String UNIFORM_RATIO = "ratio";
        /**
         * step(radius, distance) is 0 inside the circle and 1 outside, so mix keeps the frame
         * color inside and transparent black outside.
         */
        private static final String fragmentShaderCode = "precision mediump float;                                   \n" +
                "uniform sampler2D texOrigin;                               \n" +
                "uniform vec2 center;                                       \n" +
                "uniform float radius;                                      \n" +
                "uniform float ratio;                                       \n" +
                "varying vec2 v_texCoord;                                   \n" +
                "void main() {                                              \n" +
                "    vec4 colorRgba = texture2D(texOrigin, v_texCoord);     \n" +
                "    vec4 clearColor = vec4(0.0);                           \n" +
                "    vec2 coord = vec2(v_texCoord.x, v_texCoord.y * ratio); \n" +
                "    float mixture = step(radius, distance(coord, center)); \n" +
                "    gl_FragColor = mix(colorRgba, clearColor, mixture);    \n" +
                "}\n";
        /**
         * Defaults describe a centered circle of radius 0.5 with no aspect correction and an
         * identity matrix; they apply until setCropRect runs.
         */
        private float mCenterX = 0.5F;
        private float mCenterY = 0.5F;
        private float mRadius = 0.5F;
        private float mRatio = 1.0F;
        private float[] mMvp;

        public CircleFilter(GLContext context) {
            super(context, "circle");
            mMvp = new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        }

        public void setCenter(float x, float y) {
            mCenterX = x;
            mCenterY = y;
        }

        public void setRadius(float radius) {
            mRadius = radius;
        }

        public void setRatio(float ratio) {
            mRatio = ratio;
        }

        public void setMatrix(float[] mvp) {
            // Keeps the array reference; setCropRect allocates a new array on each call.
            mMvp = mvp;
        }

        @Override
        protected String[] getShader() {
            return new String[]{"attribute vec4 a_position;                 \n" +
                    "attribute vec2 a_texCoord;                 \n" +
                    "varying vec2 v_texCoord;                   \n" +
                    "uniform mat4 u_mvpMatrix;                  \n" +
                    "void main()                                \n" +
                    "{                                          \n" +
                    "   gl_Position = u_mvpMatrix * a_position; \n" +
                    "   v_texCoord = a_texCoord;                \n" +
                    "}                                          \n",
                    fragmentShaderCode};
        }

        @Override
        protected GLTextureRenderer createRenderer(GLProgram program) {
            final int locCenter = program.uniformLocation(UNIFORM_CENTER);
            final int locRadius = program.uniformLocation(UNIFORM_RADIUS);
            final int locRatio = program.uniformLocation(UNIFORM_RATIO);
            final int locMVP = program.uniformLocation("u_mvpMatrix");
            return new GLTextureRenderer(program) {
                @Override
                protected void onBeforeDraw(Map<String, GLTexture> inputs) {
                    // Uniforms are uploaded on every draw, so setter changes appear on the next
                    // rendered frame.
                    GLES20.glUniform2f(locCenter, mCenterX, mCenterY);
                    GLES20.glUniform1f(locRadius, mRadius);
                    GLES20.glUniform1f(locRatio, mRatio);
                    GLES20.glUniformMatrix4fv(locMVP, 1, false, mMvp, 0);
                }
            };
        }
    }
}
