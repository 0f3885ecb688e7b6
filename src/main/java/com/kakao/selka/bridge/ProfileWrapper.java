/*
 * Frame layout that combines a media preview, a circular guide overlay and a progress bar from its
 * inflated layout. It listens to both child views. Load callbacks show or hide the progress bar,
 * record the bitmap size and are forwarded to this view's own Listener. Circle changes from the
 * overlay record the target rect. Whenever the loaded media or the circle changes,
 * updatePreviewMatrix maps the media's crop rect onto the circle with its rotation, but only once
 * both are known.
 */
package com.kakao.selka.bridge;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.kakao.selka.R;
import com.kakao.selka.common.MediaInfo;
import com.kakao.selka.common.MediaPreview;
import com.kakao.selka.databinding.ViewProfileWrapperBinding;
import com.kakao.selka.util.L;
import com.kakao.selka.util.Util;

public class ProfileWrapper extends FrameLayout implements MediaPreview.Listener, ProfileOverlayView.Listener {
    public interface Listener {
        void onMediaLoadingStart();

        void onMediaLoadingEnd();

        void onMediaLoadingException(Exception e);

        void onMediaDrawed();
    }


    protected final ViewProfileWrapperBinding mBinding;
    /**
     * A no-op default, so the callbacks can fire before setOnListener is called.
     */
    private Listener mListener = new Listener() {
        @Override public void onMediaLoadingStart() {}
        @Override public void onMediaLoadingEnd() {}
        @Override public void onMediaLoadingException(Exception e) {}
        @Override public void onMediaDrawed() {}
    };
    protected MediaInfo mMediaInfo;
    protected RectF mViewRect;

    public ProfileWrapper(Context context) {
        this(context, null);
    }

    public ProfileWrapper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProfileWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mBinding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.view_profile_wrapper, this, true);
        initialize(context);
    }

    /**
     * Called from the constructor after mBinding is assigned. A subclass override runs before the
     * subclass's own field initializers.
     */
    protected void initialize(Context context) {
        mBinding.profileOverlay.setListener(this);
        mBinding.profilePreview.setListener(this);
    }

    public void setOnListener(Listener listener) {
        mListener = listener;
    }

    /**
     * The size and crop state used for the matrix live in a separate MediaInfo from
     * MediaInfo.create; the preview gets the object that was passed in.
     */
    public void setMediaInfo(MediaInfo info) {
        mMediaInfo = MediaInfo.create(info);
        mBinding.profilePreview.setMediaInfo(info);
    }

    @Override
    public void onLoadStarted() {
        mListener.onMediaLoadingStart();
        mBinding.profileProgressbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadComplete(int w, int h) {
        mListener.onMediaLoadingEnd();
        mBinding.profileProgressbar.setVisibility(View.GONE);
        if (mMediaInfo != null) {
            // The decoded size is recorded before the matrix is recomputed, and only when media
            // has been set.
            mMediaInfo.setBitmapSize(w, h);
        }
        updatePreviewMatrix();
    }

    @Override
    public void onLoadFailed(Exception e) {
        mListener.onMediaLoadingException(e);
        mBinding.profileProgressbar.setVisibility(View.GONE);
        L.e("profile media load fail %s", e);
    }

    @Override
    public void onDrawed() {
        mListener.onMediaDrawed();
    }

    @Override
    public void onCircleChange(RectF rect) {
        mViewRect = rect;
        updatePreviewMatrix();
    }

    /**
     * Needs both the media and the circle; whichever of them arrives second triggers the first
     * matrix.
     */
    protected void updatePreviewMatrix() {
        if (mMediaInfo != null && mViewRect != null) {
            mBinding.profilePreview.setMatrix(Util.getMatrix(mMediaInfo.getBitmapCropRect(), mViewRect, mMediaInfo.getRotation()));
        }
    }

    public void setGuideShow(boolean isShow) {
        // INVISIBLE rather than GONE keeps the overlay laid out, so its circle stays computed
        // while the guide is hidden.
        mBinding.profileOverlay.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
    }

    public void videoStart() {
        mBinding.profilePreview.videoStart(true);
    }

    public void videoStop() {
        mBinding.profilePreview.videoStop();
    }
}
