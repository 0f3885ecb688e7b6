/*
 * Takes camera or video frames through a SurfaceTexture bound to an external OES texture and runs
 * each new frame through an OES filter that crops, rotates and flips it. The setters for size,
 * crop ratio, rotation, camera orientation and flips recompute the cropped output size and the MVP
 * matrix at once. They only raise dirty flags, and get pushes the new values to the filter and
 * texture before converting. updateTexImage latches a frame and marks it, so get runs the filter
 * once per new frame and otherwise returns the previous result.
 */
package com.kakao.fotolab.corinne.io;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.Matrix;
import android.view.Surface;

import com.kakao.fotolab.corinne.filters.OESFilter;
import com.kakao.fotolab.corinne.gl.GLContext;
import com.kakao.fotolab.corinne.gl.GLTexture;
import com.kakao.fotolab.corinne.utils.L;
import com.kakao.fotolab.corinne.utils.Scale;

import java.util.HashMap;
import java.util.Map;

/**
 * FilterInput implementation for MediaPlayback or Camera preview stream.
 */
public class VideoInput extends FilterInput {
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private OESFilter mOESFilter;
    private GLTexture mOESTexture;

    private boolean mInitialized;
    /**
     * Set by updateTexImage and cleared by get, so each latched frame is filtered at most once.
     */
    private boolean mTexUpdated = false;
    private float[] mMvpMatrix = new float[16];
    /**
     * Cropped width and height from updateSize; 0x0 until a size-affecting setter runs.
     */
    private int[] mOutputSize = new int[2];
    /**
     * Binds the sampler name texOrigin to the OES texture for each filter run.
     */
    private Map<String, GLTexture> mFilterInput = new HashMap<String, GLTexture>();
    private GLTexture mOutTexture;

    private int mRotation = 0;
    private boolean mFlipH = false;
    private boolean mFlipV = false;
    private float mRatio = 0;
    /**
     * Assumed 100x100 until setSize, so earlier setters compute against that size.
     */
    private int mInputWidth = 100;
    private int mInputHeight = 100;

    /**
     * Dirty flags raised by setters and cleared once get has applied the new matrix or size.
     */
    private boolean mMatrixChanged;
    private boolean mSizeChanged;

    public VideoInput() {
        Matrix.setIdentityM(mMvpMatrix, 0);
    }

    @Override
    public void initialize(GLContext glContext) {
        if (!mInitialized) {
            // Created at the current output size, 0x0 unless a setter ran first; get resizes it
            // once mSizeChanged is set.
            mOESTexture = GLTexture.createOESTexture(mOutputSize[0], mOutputSize[1]);
            mFilterInput.put("texOrigin", mOESTexture);
            mSurfaceTexture = new SurfaceTexture(mOESTexture.getName());
            mSurface = new Surface(mSurfaceTexture);
            mOESFilter = new OESFilter(glContext);
            mInitialized = true;
        }
    }

    @Override
    public GLTexture get() {
        if (mMatrixChanged) {
            mOESFilter.setMVPMatrix(mMvpMatrix);
            mMatrixChanged = false;
        }

        if (mSizeChanged) {
            mOESTexture.update(mOutputSize[0], mOutputSize[1]);
            mSizeChanged = false;
        }

        // Without a new frame the previous output is returned, which is null before the first
        // updateTexImage.
        if (mTexUpdated) {
            mOutTexture = mOESFilter.execute(mFilterInput);
            mTexUpdated = false;
        }

        return mOutTexture;
    }

    @Override
    public void release() {
        if (mInitialized) {
            mSurfaceTexture.release();
            mSurface.release();
            mOESFilter.release();
            mOESTexture.delete();
            if (mOutTexture != null) {
                mOutTexture.delete();
            }
            mInitialized = false;
        }
    }

    /**
     * Update stream.
     */
    public void updateTexImage() {
        if (mInitialized) {
            mSurfaceTexture.updateTexImage();
            mTexUpdated = true;
        }
    }

    public int getCroppedWidth() {
        return mOutputSize[0];
    }

    public int getCroppedHeight() {
        return mOutputSize[1];
    }

    public void setSize(int width, int height) {
        L.d("VideoInput:setSize - %dx%d", width, height);
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException(
                "width and height must be a positive number: " + width + ", " + height);
        }

        // pre-processing
        if (width != mInputWidth || height != mInputHeight) {
            // The new values are passed in because the fields are only updated after this block.
            updateSize(width, height, mRotation, mRatio, mOutputSize);
            updateMatrix(width, height, mRatio, mRotation, mFlipH, mFlipV, mMvpMatrix);
            mMatrixChanged = true;
            mSizeChanged = true;
        }

        // update fields
        mInputWidth = width;
        mInputHeight = height;
    }

    /**
     * Sets the ratio by which the input image is cropped.
     *
     * @param ratio crop ratio; 0 keeps the input ratio.
     */
    public void setCropRatio(float ratio) {
        L.d("VideoInput:setCropRatio - %f", ratio);

        // pre-processing
        if (ratio != mRatio) {
            updateSize(mInputWidth, mInputHeight, mRotation, ratio, mOutputSize);
            updateMatrix(mInputWidth, mInputHeight, ratio, mRotation, mFlipH, mFlipV, mMvpMatrix);
            mMatrixChanged = true;
            mSizeChanged = true;
        }

        // update fields
        mRatio = ratio;
    }

    /**
     * Set given camera rotation and mirror configuration.
     */
    public void setCameraOrientation(int orientation, int facing) {
        boolean flipH = false;
        boolean flipV = false;

        // Inverts the sensor orientation: 90 gives 270, 0 gives 0.
        int rotation = (360 - orientation) % 360;
        if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera: orientation 270 gives 90, then 270, an odd quarter turn, so flipV. In
            // the model matrix the flips act before the rotation, so a vertical flip then a
            // quarter turn mirrors left to right.
            rotation = 360 - rotation;
            if (rotation % 180 != 0) {
                flipV = true;
            } else {
                flipH = true;
            }
        }
        // pre-processing
        if (rotation != mRotation || flipH != mFlipH || flipV != mFlipV) {
            updateSize(mInputWidth, mInputHeight, rotation, mRatio, mOutputSize);
            updateMatrix(mInputWidth, mInputHeight, mRatio, rotation, flipH, flipV, mMvpMatrix);
            mMatrixChanged = true;
            mSizeChanged = true;
        }

        // update fields
        mRotation = rotation;
        mFlipH = flipH;
        mFlipV = flipV;
    }

    /**
     * Rotation must be a multiple of 90. The given rotation replaces the existing one.
     */
    public void setRotation(int rotation) {
        L.d("VideoInput:setRotation - %d", rotation);
        // Negative multiples pass; Java's % keeps the sign, so -90 stays -90 after the reduction
        // below.
        if (rotation % 90 != 0) {
            throw new IllegalArgumentException(
                "Rotation is not a multiple of 90: " + rotation);
        }

        rotation = rotation % 360;

        // pre-processing
        if (rotation != mRotation) {
            updateSize(mInputWidth, mInputHeight, rotation, mRatio, mOutputSize);
            updateMatrix(mInputWidth, mInputHeight, mRatio, rotation, mFlipH, mFlipV, mMvpMatrix);
            mMatrixChanged = true;
            mSizeChanged = true;
        }

        // update fields
        mRotation = rotation;
    }

    /**
     * Set horizontal flip.
     */
    public void setFlipH(boolean flip) {
        // pre-processing
        if (flip != mFlipH) {
            // A flip changes only the matrix; the cropped size stays the same.
            updateMatrix(mInputWidth, mInputHeight, mRatio, mRotation, flip, mFlipV, mMvpMatrix);
            mMatrixChanged = true;
        }

        // update fields
        mFlipH = flip;
    }

    /**
     * Set vertical flip.
     */
    public void setFlipV(boolean flip) {
        // pre-processing
        if (flip != mFlipV) {
            updateMatrix(mInputWidth, mInputHeight, mRatio, mRotation, mFlipH, flip, mMvpMatrix);
            mMatrixChanged = true;
        }

        // update fields
        mFlipV = flip;
    }

    /**
     * Returns the surface texture to which the camera or video stream needs to be set.
     */
    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    public Surface getSurface() {
        return mSurface;
    }

    private void updateSize(int width, int height, int rotation, float ratio, int[] out) {
        // Quarter turns swap the dimensions before cropping, so a 1280x720 input at rotation 90 is
        // cropped as 720x1280.
        if (rotation % 180 != 0) {
            Scale.cropByRatio(height, width, ratio, out);
        } else {
            Scale.cropByRatio(width, height, ratio, out);
        }
        L.d("VideoInput:updateSize - %dx%d, %d, %f -> %dx%d", width, height, rotation, ratio,
            out[0], out[1]);
    }

    private void updateMatrix(int inWidth, int inHeight, float outRatio, int rotation, boolean flipH,
        boolean flipV, float[] outMatrix) {
        L.d("VideoInput:updateMatrix - %dx%d, %f, %d, %b, %b",
            inWidth, inHeight, outRatio, rotation, flipH, flipV);
        float[] projMatrix = new float[16];
        float[] modelMatrix = new float[16];

        // Half the input size, used for the projection bounds and for the model's x and y scale.
        float sw = inWidth / 2f;
        float sh = inHeight / 2f;
        float cameraRatio = (float) inWidth / inHeight;
        // A ratio of 0 falls back to the input's own ratio; for quarter turns the requested ratio
        // is inverted because it applies to the rotated image.
        if (outRatio == 0) {
            outRatio = cameraRatio;
        } else if (rotation % 180 != 0) {
            outRatio = 1f / outRatio;
        }

        // The projection box keeps the output ratio, sized from the height for a relatively wider
        // input and from the width otherwise. Example: 1280x720 at ratio 1 gives sw 640, sh 360
        // and input ratio 1.78, which exceeds 1, so the box is -360..360 on both axes.
        if (cameraRatio > outRatio) {
            Matrix.orthoM(projMatrix, 0,
                -sh * outRatio, sh * outRatio, -sh, sh, -1f, 1f);
        } else {
            Matrix.orthoM(projMatrix, 0,
                -sw, sw, -sw / outRatio, sw / outRatio, -1f, 1f);
        }

        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.rotateM(modelMatrix, 0, rotation, 0, 0, 1);
        if (flipH) {
            Matrix.rotateM(modelMatrix, 0, 180, 0, 1, 0);
        }
        // Without flipV the model is turned over on the x axis, so an unflipped frame is already
        // mirrored vertically and flipV cancels that.
        if (!flipV) {
            Matrix.rotateM(modelMatrix, 0, 180, 1, 0, 0);
        }
        // Within the model, this scaling acts on vertices before the flips and the rotation.
        Matrix.scaleM(modelMatrix, 0, sw, sh, 1);
        Matrix.multiplyMM(outMatrix, 0, modelMatrix, 0, projMatrix, 0);
    }
}
