/*
 * Shows either a still image or a video in one frame, using an ImageView and a TextureVideoView
 * from the inflated layout. setMediaInfo records which kind is current and routes to a display
 * method. Images load through Glide. For videos, the same Glide path loads a still frame into the
 * image view as a cover, which stays until the video's first frame is drawn. Progress from both
 * sources is forwarded to one Listener, and setMatrix gives both views the same transform so the
 * cover and the video line up.
 */
package com.kakao.selka.common;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.kakao.selka.R;
import com.kakao.selka.databinding.ViewMediaPreviewBinding;
import com.kakao.selka.util.GlideUtil;

public class MediaPreview extends FrameLayout {

    private ViewMediaPreviewBinding mBinding;

    /**
     * Placeholder shown while loading; it starts null and changes only through setHolder.
     */
    private Drawable mHolder = null;

    protected int mMaxTextureSize;
    protected Matrix mMatrix = new Matrix();
    private Listener mListener;
    /**
     * Kind chosen by the last setMediaInfo call; the Glide callbacks read it, so image events are
     * forwarded only while an image, not a video cover, is the content.
     */
    private STATE mState = STATE.NONE;

    public MediaPreview(Context context) {
        this(context, null);
    }

    public MediaPreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    protected void initialize(Context context) {
        mBinding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.view_media_preview, this, true);
        mMaxTextureSize = 2048;
        setHolder(mHolder);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * The state is set before displaying, so any callback fired during loading already sees the
     * new kind; null clears both views.
     */
    public void setMediaInfo(@Nullable MediaInfo mediaInfo) {
        if (mediaInfo == null) {
            mState = STATE.NONE;
            displayNone();
        } else if (mediaInfo.isImageType()) {
            mState = STATE.IMAGE;
            displayImage(mediaInfo.getPath());
        } else {
            mState = STATE.VIDEO;
            displayVideo(mediaInfo.getPath());
        }
    }

    protected void displayNone() {
        // Cancels any pending Glide load on the image view, so a late result cannot replace the
        // placeholder.
        Glide.clear(getImageView());
        displayHolder();
        getVideoView().stop();
        getVideoView().setVideoUri(null, null);
        getVideoView().setVisibility(GONE);
    }

    protected void displayImage(String imagePath) {
        displayHolder();
        getVideoView().stop();
        getVideoView().setVideoUri(null, null);
        getVideoView().setVisibility(View.GONE);
        loadImage(imagePath);
    }

    protected void loadImage(String path) {
        Context context = getContext();
        // When GlideUtil.check rejects the context, nothing loads and no callback fires, so the
        // placeholder stays.
        if (GlideUtil.check(context)) {
            // atMost with override keeps each decoded side within mMaxTextureSize, so a 4000 by
            // 3000 picture is not decoded at full size.
            Glide.with(context)
                    .load(path)
                    .asBitmap()
                    .atMost()
                    .placeholder(mHolder)
                    .override(mMaxTextureSize, mMaxTextureSize)
                    .into(new BitmapImageViewTarget(getImageView()) {

                        @Override
                        public void onLoadStarted(Drawable placeholder) {
                            super.onLoadStarted(placeholder);
                            // In VIDEO state the cover-frame load also uses this target, and this
                            // check keeps its events from the listener; the video view reports
                            // progress instead.
                            if (mListener != null && mState == STATE.IMAGE) {
                                mListener.onLoadStarted();
                            }
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            super.onLoadFailed(e, errorDrawable);
                            if (mListener != null && mState == STATE.IMAGE) {
                                mListener.onLoadFailed(e);
                            }
                        }

                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            super.onResourceReady(resource, glideAnimation);
                            if (mListener != null && mState == STATE.IMAGE) {
                                // The reported size is that of the decoded bitmap, which can be
                                // smaller than the source because of the downsampling above.
                                mListener.onLoadComplete(resource.getWidth(), resource.getHeight());
                                mListener.onDrawed();
                            }
                        }
                    });
        }
    }

    /**
     * Playback itself waits until videoStart is called and the video view's surface exists; until
     * then only the cover and a stored path are set.
     */
    private void displayVideo(String videoPath) {
        displayHolder();
        getVideoView().setVisibility(View.VISIBLE);
        loadImage(videoPath);
        getVideoView().setVideoUri(videoPath, new TextureVideoView.Listener() {
            @Override
            public void onLoadStarted() {
                if (mListener != null) {
                    mListener.onLoadStarted();
                }
            }

            @Override
            public void onLoadFailed(Exception e) {
                if (mListener != null) {
                    mListener.onLoadFailed(e);
                }
            }

            @Override
            public void onResourceReady(int width, int height) {
                if (mListener != null) {
                    mListener.onLoadComplete(width, height);
                }
            }

            @Override
            public void onTextureDrawed() {
                // Hides the cover only after the first frame reaches the texture, so the switch
                // from still frame to video shows no blank gap.
                getImageView().setVisibility(GONE);
                if (mListener != null) {
                    mListener.onDrawed();
                }
            }
        });
    }

    /**
     * Both views switch to their MATRIX scale type; the video view further combines this matrix
     * with its own scaling from video size to surface size.
     */
    public void setMatrix(Matrix matrix) {
        mMatrix.set(matrix);
        getImageView().setScaleType(ImageView.ScaleType.MATRIX);
        getImageView().setImageMatrix(matrix);

        getVideoView().setScaleType(TextureVideoView.ScaleType.MATRIX);
        getVideoView().setTransform(matrix);
    }

    public void setHolder(Drawable drawable) {
        Drawable previous = mHolder;
        mHolder = drawable;
        // Compares by identity, so the new placeholder replaces the old one only where it still
        // shows, and a loaded picture is left alone.
        if (getImageView().getDrawable() == previous) {
            getImageView().setImageDrawable(mHolder);
        }
    }

    public void displayHolder() {
        getImageView().setImageDrawable(mHolder);
        getImageView().setVisibility(VISIBLE);
    }

    protected ImageView getImageView() {
        return mBinding.mediaPreviewImage;
    }

    protected TextureVideoView getVideoView() {
        return mBinding.mediaPreviewVideo;
    }

    /**
     * Shows the cover again; the video view hides it after the new player's first frame is drawn.
     */
    public void videoStart(boolean playSound) {
        if (getVideoView() != null && getImageView() != null) {
            getImageView().setVisibility(VISIBLE);
            getVideoView().setPlaySound(playSound);
            getVideoView().start();
        }
    }

    public void videoStop() {
        if (getVideoView() != null && getImageView() != null) {
            getImageView().setVisibility(VISIBLE);
            getVideoView().stop();
        }
    }

    private enum STATE {
        NONE, IMAGE, VIDEO
    }

    @SuppressWarnings({"EmptyMethod", "UnnecessaryInterfaceModifier"})
    public interface Listener {
        public void onLoadStarted();
        public void onLoadFailed(Exception e);
        public void onLoadComplete(int width, int height);
        public void onDrawed();
    }
}
