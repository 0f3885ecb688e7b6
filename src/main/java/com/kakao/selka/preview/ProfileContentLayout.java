/*
 * Shows a profile photo or video preview with a circular crop, built on MediaPreview. setFile or
 * setMediaInfo keeps the MediaInfo here and also hands it to the base class; when loading
 * finishes, onLoadComplete records the decoded size and pushes the crop rectangle and rotation
 * into the circular image and video views. The green profile drawable is set as the holder.
 */
package com.kakao.selka.preview;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.kakao.selka.R;
import com.kakao.selka.common.MediaInfo;
import com.kakao.selka.common.MediaPreview;
import com.kakao.selka.common.TextureVideoView;
import com.kakao.selka.databinding.ViewPreviewProfileContentBinding;

import java.io.File;

public class ProfileContentLayout extends MediaPreview implements MediaPreview.Listener {
    private Drawable mProfileHolder;
    private ViewPreviewProfileContentBinding mBinding;

    private MediaInfo mMediaInfo = null;

    public ProfileContentLayout(Context context) {
        this(context, null);
    }

    public ProfileContentLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProfileContentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Inflates and attaches the bound layout, caps texture size at 2048, sets the placeholder and
     * registers this view as its own load listener. getImageView and getVideoView read mBinding,
     * so they work only after this has run.
     */
    @Override
    protected void initialize(Context context) {
        mBinding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.view_preview_profile_content, this, true);

        mMaxTextureSize = 2048; // fixed
        mProfileHolder =  getResources().getDrawable(R.drawable.vox_big_profile_green);
        setHolder(mProfileHolder);

        setListener(this);
    }

    @Override
    public void setMediaInfo(MediaInfo mediaInfo) {
        mMediaInfo = mediaInfo;
        super.setMediaInfo(mMediaInfo);
    }

    /**
     * Image or video is chosen by the flag alone, not by the file; if MediaInfo.create returns
     * null the current preview is left unchanged.
     */
    public void setFile(File file, boolean isImage) {
        final MediaInfo.Type type = isImage ? MediaInfo.Type.IMAGE : MediaInfo.Type.VIDEO;
        MediaInfo mediaInfo = MediaInfo.create(type, file.getPath());
        if(mediaInfo != null) {
            mediaInfo.setCropRectCenter();
            setMediaInfo(mediaInfo);
        }
    }

    /**
     * The casts require the bound views to be CircularImageView and CircularTextureVideoView. The
     * video view always gets rotation 0, while the image view gets the MediaInfo rotation.
     */
    private void setEditInfo() {
        if(mMediaInfo != null) {
            RectF rectF = mMediaInfo.getBitmapCropRect();
            ((CircularImageView)getImageView()).setEditInfo(rectF, mMediaInfo.getRotation());
            ((CircularTextureVideoView)getVideoView()).setEditInfo(rectF, 0);
        }
    }

    @Override
    protected ImageView getImageView() {
        return mBinding.mediaPreviewImage;
    }

    @Override
    protected TextureVideoView getVideoView() {
        return mBinding.mediaPreviewVideo;
    }

    @Override
    public void onLoadStarted() {
        // not used
    }

    @Override
    public void onLoadComplete(int width, int height) {
        // The size is recorded before setEditInfo so the crop rectangle is read after the loaded
        // dimensions are known; with no MediaInfo set, nothing happens.
        if(mMediaInfo != null) {
            mMediaInfo.setBitmapSize(width, height);
            setEditInfo();
        }
    }

    @Override
    public void onLoadFailed(Exception e) {
        // not used
    }

    @Override
    public void onDrawed() {
        // not used
    }
}
