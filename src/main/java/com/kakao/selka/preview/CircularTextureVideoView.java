/*
 * A video view that plays through CircleVideoRenderer so the video shows as a circle. When the
 * surface texture becomes available, it builds the renderer, passes the video size if a player
 * exists, starts the renderer, and uses the renderer's input surface as mSurface. Only then does
 * it start playback; playMediaPlayer does nothing until a renderer exists. setEditInfo forwards
 * only the crop rect; orientation is not used here.
 */
package com.kakao.selka.preview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;

import com.kakao.selka.common.TextureVideoView;

public class CircularTextureVideoView extends TextureVideoView {
    private CircleVideoRenderer mRenderer;

    public CircularTextureVideoView(Context context) {
        this(context, null);
    }

    public CircularTextureVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularTextureVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initialize() {
        super.initialize();
        // The view must be non-opaque so the transparent area outside the circle shows what lies
        // behind it.
        setOpaque(false);
        setSurfaceTextureListener(this);
        setScaleX(1.00001F);
    }

    @Override
    public void destroy() {
        if (mRenderer != null) {
            mRenderer.release();
        }
        super.destroy();
    }

    @Override
    protected void playMediaPlayer() {
        if (mRenderer != null) {
            super.playMediaPlayer();
        }
    }

    @Override
    protected void mediaPlayerOnPrepared(MediaPlayer mp) {
        // The video size is recorded before the superclass continues, since the renderer's crop
        // math divides by it.
        mRenderer.setInputSize(mp.getVideoWidth(), mp.getVideoHeight());
        super.mediaPlayerOnPrepared(mp);
    }

    public void setEditInfo(RectF cropRect, int orientation) {
        if (mRenderer != null) {
            mRenderer.setCropRect(cropRect);
        }
    }

    @Override
    public void setTransform(Matrix transform) {
        // nop
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mRenderer = new CircleVideoRenderer(surface, width, height);
        if (mMediaPlayer != null) {
            mRenderer.setInputSize(mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
        }
        mRenderer.run();
        // mSurface is assigned before playMediaPlayer, so playback starts with the renderer's
        // input surface.
        mSurface = mRenderer.getInputSurface();
        playMediaPlayer();
        updateSurfaceSize(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        mRenderer.release();
        return super.onSurfaceTextureDestroyed(surface);
    }
}
