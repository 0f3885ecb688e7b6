/*
 * Applies the selected sticker to each camera frame as a GL adjustment: it draws the sticker
 * overlay and, on the first detected face, optional eye and cheek reshaping. The UI thread feeds
 * face results through setFaceInfo and picks a sticker through setSticker, which starts background
 * WebP decoding whose items come back through onDecoded. On the render thread, execute resets the
 * renderers after a sticker change, prepares them once decoded items exist, then renders into
 * offscreen framebuffers. initialize must run before execute, and setFaceInfo, setSticker and
 * execute synchronize on the filter.
 */
package com.kakao.selka.camera.sticker;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.support.annotation.UiThread;

import com.kakao.facialfeaturedetection.FaceInfo;
import com.kakao.fotolab.corinne.annotation.GLRenderThread;
import com.kakao.fotolab.corinne.core.Adjustment;
import com.kakao.fotolab.corinne.gl.GLContext;
import com.kakao.fotolab.corinne.gl.GLFramebuffer;
import com.kakao.fotolab.corinne.gl.GLTexture;
import com.kakao.selka.camera.sticker.model.Sticker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StickerFilter implements Adjustment<GLTexture>, StickerWebpDecodingTask.DecodingCallback {

    /**
     * Shared empty list used when setFaceInfo gets null, so render code can always call size() and
     * pass the list on.
     */
    private final static List<FaceInfo> EMPTY_FACE_INFO_LIST = new ArrayList<FaceInfo>();
    /**
     * Sticker.NONE means no sticker; setSticker starts decoding only for other values.
     */
    private Sticker mSticker = Sticker.NONE;

    /**
     * Starts at 0x0, so the first execute always resizes both textures and flags the face matrices
     * for recomputation.
     */
    private int[] mImageSize = new int[2]; // width, height
    // face detection 결과의 좌표를 gl 좌표로 변환한다.
    private float[] mFaceToVertexMatrix = new float[16];

    // face detection 결과의 좌표를 원본 이미지 좌표로 변환한다.
    private float[] mFaceToImageMatrix = new float[16];
    /**
     * Passed to mStickerRenderer.prepare and rewritten in place by StickerUtils.updateFaceMatrix
     * whenever the canvas or image size changes.
     */
    private float[] mFaceMatrix2 = new float[16];

    // face detection 결과 이미지 사이즈
    private int[] mFaceCanvasSize = new int[2];
    private List<FaceInfo> mFaceInfos = EMPTY_FACE_INFO_LIST;
    /**
     * 0 when at least one face was reported and -1 otherwise; only the face at this index is
     * reshaped.
     */
    private volatile int mFirstFaceIndex = -1;

    private int mFaceCanvasOrientation;
    /**
     * Set from the UI thread by setFaceInfo and from the render thread by updateImageSize; cleared
     * only after both face matrices are recomputed.
     */
    private volatile boolean mNeedUpdateFaceMatrix = false;

    // render resources
    private StickerWebpDecodingTask mWebpDecodingThread;
    /**
     * Hands decoded items from onDecoded to the render thread; prepareRenderer consumes and nulls
     * it, and setSticker releases any items still waiting here.
     */
    private volatile List<StickerDrawingItem> mDecodedDrawingItems;
    private boolean mStickerDrawingReady = false;
    /**
     * Raised by setSticker and cleared in execute only after resetRenderer has run, so old sticker
     * resources are dropped before new ones are prepared.
     */
    private volatile boolean mStickerChanged = false;

    private final StickerRenderer mStickerRenderer;
    private final FaceCheekRenderer mFaceCheekRenderer;
    private final FaceEyeRenderer mFaceEyeRenderer;
    private final FaceRenderer mFaceRenderer;
    private final ImageRenderer mImageRenderer;
    /**
     * The two textures and framebuffers form a ping-pong pair so eye and cheek reshaping can run
     * one after the other.
     */
    private GLTexture mTexture;
    private GLTexture mTexture2;
    private GLFramebuffer mFramebuffer;
    private GLFramebuffer mFramebuffer2;

    public StickerFilter() {
        mStickerRenderer = new StickerRenderer();
        mFaceCheekRenderer = new FaceCheekRenderer();
        mFaceEyeRenderer = new FaceEyeRenderer();
        mFaceRenderer = new FaceRenderer();
        mImageRenderer = new ImageRenderer();

        Matrix.setIdentityM(mFaceToVertexMatrix, 0);
        Matrix.setIdentityM(mFaceMatrix2, 0);
        Matrix.setIdentityM(mFaceToImageMatrix, 0);
    }

    @GLRenderThread
    public void initialize(final GLContext context) {
        mStickerRenderer.initialize(context);
        mFaceCheekRenderer.initialize(context);
        mFaceEyeRenderer.initialize(context);
        mFaceRenderer.initialize(context);
        mImageRenderer.initialize(context);

        mTexture = GLTexture.create(1, 1);
        mFramebuffer = new GLFramebuffer();
        mFramebuffer.setTexture(mTexture);

        mTexture2 = GLTexture.create(1, 1);
        mFramebuffer2 = new GLFramebuffer();
        mFramebuffer2.setTexture(mTexture2);
    }

    @Override
    @GLRenderThread
    public void updateParameter(final String key, final Object value) {
        // do nothing. it only can be changed by setSticker()
    }

    @UiThread
    public synchronized void setFaceInfo(final List<FaceInfo> faceInfos, final int faceCanvasWidth, final int faceCanvasHeight, final int orientation) {
        mFaceInfos = faceInfos != null ? faceInfos : EMPTY_FACE_INFO_LIST;
        mFirstFaceIndex = mFaceInfos.size() > 0 ? 0 : -1;

        if (orientation != mFaceCanvasOrientation || faceCanvasWidth != mFaceCanvasSize[0] || faceCanvasHeight != mFaceCanvasSize[1]) {
            mFaceCanvasSize[0] = faceCanvasWidth;
            mFaceCanvasSize[1] = faceCanvasHeight;
            mFaceCanvasOrientation = orientation;
            mNeedUpdateFaceMatrix = true;
        }
    }

    @UiThread
    public synchronized void setSticker(Sticker sticker) {
        if (sticker == null) {
            sticker = Sticker.NONE;
        }
        if (!mSticker.equals(sticker)) {
            mStickerChanged = true;
            List<StickerDrawingItem> pendingItems = mDecodedDrawingItems;
            if (pendingItems != null) {
                mDecodedDrawingItems = null;
                for (StickerDrawingItem item : pendingItems) {
                    item.release();
                }
            }
            mSticker = sticker;
            if (mSticker != Sticker.NONE) {
                startStickerEncoding();
            }
        }
    }

    public Sticker getSticker() {
        return this.mSticker;
    }

    @Override
    @GLRenderThread
    public synchronized GLTexture execute(final Map<String, GLTexture> textures) {
        GLTexture input = textures.get("texOrigin"); // 입력 이미지
        int width = input.getWidth();
        int height = input.getHeight();

        if (mStickerChanged) {
            resetRenderer();
            mStickerChanged = false;
            mStickerDrawingReady = false;
        }

        if (!mStickerDrawingReady && !mStickerChanged) {
            mStickerDrawingReady = prepareRenderer();
        }

        if (mStickerDrawingReady && !mStickerChanged) {
            // Runs before updateFaceMatrix so a resize flags the matrices and they are recomputed
            // in the same frame.
            updateImageSize(width, height);
            updateFaceMatrix(width, height);
            input = render(input);
        }
        return input;
    }

    private void updateImageSize(int width, int height) {
        if (mImageSize[0] != width || mImageSize[1] != height) {
            mImageSize[0] = width;
            mImageSize[1] = height;

            mTexture.update(width, height);
            mTexture2.update(width, height);

            mNeedUpdateFaceMatrix = true;
        }
    }

    private void updateFaceMatrix(int width, int height) {
        if (mNeedUpdateFaceMatrix) {
            StickerUtils.updateFaceMatrix(mFaceCanvasSize[0], mFaceCanvasSize[1], mFaceCanvasOrientation, width, height, false, mFaceMatrix2);
            StickerUtils.faceToImageMatrix(mFaceCanvasSize[0], mFaceCanvasSize[1], mFaceCanvasOrientation, width, height, mFaceToImageMatrix);
            mNeedUpdateFaceMatrix = false;
        }
    }

    /**
     * The framebuffer is cleared to opaque black first. Each branch then either copies the input
     * or reshapes it, and the sticker overlay is blended on top of whatever target is still bound.
     */
    private GLTexture render(GLTexture input) {
        GLTexture retTexture;
        mFramebuffer.bind();
        retTexture = mTexture;

        GLES20.glViewport(0, 0, input.getWidth(), input.getHeight());
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        if (mFirstFaceIndex >= 0) {
            boolean hasReshape = false;
            if (mSticker.hasEyeReshape()) {
                hasReshape = true;
                mFaceEyeRenderer.render(input, mFaceInfos.get(mFirstFaceIndex), mFaceCanvasOrientation, mFaceToImageMatrix);
            }
            if (mSticker.hasCheekReshape()) {
                // The eye pass already wrote into mTexture, so the cheek pass reads that texture
                // and writes into mTexture2, which becomes the result.
                if (hasReshape) {
                    mFramebuffer2.bind();
                    retTexture = mTexture2;
                    input = mFramebuffer.getTexture();
                }
                hasReshape = true;
                mFaceCheekRenderer.render(input, mFaceInfos.get(mFirstFaceIndex), mFaceToImageMatrix);
            }
            // A face exists but the sticker reshapes nothing, so the frame is copied as-is before
            // the overlay.
            if (!hasReshape) {
                mImageRenderer.render(input);
            }
        } else {
            mImageRenderer.render(input);
        }

        // Gets every face, not only the first, and draws with the alpha blending enabled above
        // into the currently bound framebuffer.
        mStickerRenderer.render(mFaceInfos, mFaceCanvasSize[0], mFaceCanvasSize[1], mFaceCanvasOrientation, input.getWidth(), input.getHeight());

        GLES20.glDisable(GLES20.GL_BLEND);

        return retTexture;
    }

    @UiThread
    private void startStickerEncoding() {
        // Cancels a decode that is still running for the previous sticker; if its result arrives
        // anyway, onDecoded releases it.
        if (mWebpDecodingThread != null && mWebpDecodingThread.getStatus() != AsyncTask.Status.FINISHED) {
            mWebpDecodingThread.cancel(true);
        }

        mWebpDecodingThread = new StickerWebpDecodingTask(mSticker, this);
        mWebpDecodingThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    @UiThread
    public void onDecoded(Sticker sticker, List<StickerDrawingItem> items) {
        // Uses an identity check against the current sticker; items decoded for a sticker that has
        // since been replaced are released instead of kept.
        if (sticker == mSticker) {
            mDecodedDrawingItems = items;
            mWebpDecodingThread = null;
        } else {
            // user already chose another sticker
            for (StickerDrawingItem item : items) {
                item.release();
            }
        }
    }

    @GLRenderThread
    private boolean prepareRenderer() {
        if (mDecodedDrawingItems == null) {
            return false;
        } else {
            mStickerRenderer.prepare(mDecodedDrawingItems, mFaceMatrix2);

            if (mSticker.hasCheekReshape()) {
                mFaceCheekRenderer.prepare(mSticker.getCheekReshapeType());
            }
            if (mSticker.hasEyeReshape()) {
                mFaceEyeRenderer.prepare(mSticker.getEyeReshapeType());
            }
            mFaceRenderer.prepare();
            mImageRenderer.prepare();

            mDecodedDrawingItems = null;
            return true;
        }
    }

    @GLRenderThread
    private void resetRenderer() {
        mStickerRenderer.reset();
        mFaceCheekRenderer.reset();
        mFaceEyeRenderer.reset();
        mFaceRenderer.reset();
        mImageRenderer.reset();
    }

    @Override
    @GLRenderThread
    public void release() {
        mStickerRenderer.release();
        mFaceCheekRenderer.release();
        mFaceEyeRenderer.release();
        mFaceRenderer.release();
        mImageRenderer.release();

        if (mTexture != null) {
            mTexture.delete();
        }

        if (mTexture2 != null) {
            mTexture2.delete();
        }

        if (mFramebuffer != null) {
            mFramebuffer.delete();
        }

        if (mFramebuffer2 != null) {
            mFramebuffer2.delete();
        }

        // Stops an unfinished decode so it doesn't outlive the released GL resources.
        if (mWebpDecodingThread != null && mWebpDecodingThread.getStatus() != AsyncTask.Status.FINISHED) {
            mWebpDecodingThread.cancel(true);
        }
    }
}
