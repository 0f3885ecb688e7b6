/*
 * Plays a video path through a MediaPlayer that renders into this TextureView's surface, looping
 * and muted unless sound is enabled. Playback needs a path from setVideoUri, a Surface from
 * onSurfaceTextureAvailable and a start call. Each of these runs playMediaPlayer, so whichever
 * comes last creates the player, and each new player replaces the previous one. The applied
 * transform combines a scale that undoes the view's stretching with either the caller's matrix or
 * a fit-center mapping. It is rebuilt when the video size, surface size, scale type or caller's
 * matrix changes.
 */
package com.kakao.selka.common;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.kakao.selka.util.L;

import java.io.IOException;

public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    protected MediaPlayer mMediaPlayer;
    protected int mVideoWidth = 0;
    protected int mVideoHeight = 0;
    protected int mSurfaceWidth = 0;
    protected int mSurfaceHeight = 0;
    protected Surface mSurface;
    protected Listener mListener;
    private String mPath;
    private ScaleType mScaleType;
    private Matrix mMatrix = new Matrix();
    private Matrix mTransform = new Matrix();
    /**
     * Set by start and cleared by stop; while false, playMediaPlayer creates no player.
     */
    private boolean mIsStart = false;
    /**
     * Reset for each new player, so onSurfaceTextureUpdated reports only that player's first
     * frame.
     */
    private boolean mIsDrawed = false;
    private boolean mIsPlaySound = false;

    public TextureVideoView(Context context) {
        super(context);
        initialize();
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public TextureVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    protected void initialize() {
        setSurfaceTextureListener(this);
        mScaleType = ScaleType.FIT_CENTER;
        mIsStart = false;
    }

    public void start() {
        if (!mIsStart) {
            mIsStart = true;
            playMediaPlayer();
        }
    }

    public void stop() {
        if (mIsStart) {
            mIsStart = false;
            destroy();
        }
    }

    protected void destroy() {
        // Zero sizes hit updateTextureMatrix's early return, so the last transform stays applied.
        updateVideoSize(0, 0);
        L.d("TextuewVideoView: destroy %s %s", mMediaPlayer, mMediaPlayer == null ? "" : mMediaPlayer.isPlaying());
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public void setVideoUri(String path, Listener listener) {
        mPath = path;
        mListener = listener;
        playMediaPlayer();
    }

    public void setPlaySound(boolean playSound) {
        mIsPlaySound = playSound;
        if (mMediaPlayer != null) {
            updateVolume();
        }
    }

    protected void playMediaPlayer() {
        L.d("play mediaPlayer %s %s %s", mPath, mSurface, mIsStart);
        // Returns quietly until the path, the surface and the start flag are all present.
        if (mPath == null || mSurface == null || !mIsStart) {
            return;
        }

        // The current player is released before a new one is built, so at most one MediaPlayer is
        // alive.
        destroy();
        mIsDrawed = false;

        MediaPlayer.OnPreparedListener listener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayerOnPrepared(mp);
            }
        };
        mMediaPlayer = getMediaPlayer(mPath, mSurface, listener);
        if (mMediaPlayer == null) {
            mListener.onLoadFailed(new IOException("get mediaPlayer error"));
        } else {
            // Volume is applied at once, so a new player follows the last setPlaySound value.
            updateVolume();
        }
    }

    private void updateVolume() {
        float volume = mIsPlaySound ? 1f : 0f;
        mMediaPlayer.setVolume(volume, volume);
    }

    /**
     * On IOException or IllegalStateException the partly set-up player is released and null is
     * returned, which playMediaPlayer reports as a load failure.
     */
    private MediaPlayer getMediaPlayer(String videoPath, Surface surface, MediaPlayer.OnPreparedListener listener) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.setSurface(surface);
            mediaPlayer.setLooping(true);
            mediaPlayer.setOnPreparedListener(listener);
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        return mediaPlayer;
    }

    protected void mediaPlayerOnPrepared(MediaPlayer mp) {
        L.d("prepared");
        // Size is recorded and reported before start, so the matrix is ready when frames arrive.
        updateVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
        mListener.onResourceReady(mp.getVideoWidth(), mp.getVideoHeight());
        mp.start();
    }

    private void updateVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        updateTextureMatrix();
    }

    protected void updateSurfaceSize(int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        updateTextureMatrix();
    }

    /**
     * mMatrix undoes the TextureView's stretching of the video to the view bounds and puts content
     * back in video pixels. A 1920 by 1080 video on a 1080 by 1080 surface gives a scale of about
     * 1.78 by 1.0. Nothing changes until all four sizes are nonzero.
     */
    private void updateTextureMatrix() {
        if (mVideoWidth == 0 || mVideoHeight == 0 || mSurfaceWidth == 0 || mSurfaceHeight == 0) return;
        mMatrix.reset();
        mMatrix.setScale((float) mVideoWidth / mSurfaceWidth, (float) mVideoHeight / mSurfaceHeight);
        setTransform(mTransform);
    }

    public void setScaleType(ScaleType type) {
        if (!mScaleType.equals(type)) {
            mScaleType = type;
            setTransform(mTransform);
        }
    }

    @Override
    public void setTransform(Matrix transform) {
        super.setTransform(getTransformMatrix(transform));
    }

    /**
     * Also stores the caller's matrix as mTransform, so later size or scale-type changes reapply
     * it. In FIT_CENTER the example above gets a centered scale of 0.5625, so the video shows 1080
     * by 607.5 pixels, shifted down 236.25.
     */
    private Matrix getTransformMatrix(Matrix transform) {
        Matrix matrix = new Matrix();
        matrix.set(mMatrix);
        mTransform = transform;
        if (mScaleType.equals(ScaleType.MATRIX)) {
            matrix.postConcat(transform);
        } else if (mScaleType.equals(ScaleType.FIT_CENTER)) {
            Matrix scaleToFit = new Matrix();
            scaleToFit.setRectToRect(new RectF(0, 0, mVideoWidth, mVideoHeight), new RectF(0, 0, mSurfaceWidth, mSurfaceHeight), Matrix.ScaleToFit.CENTER);
            matrix.postConcat(scaleToFit);
        }
        return matrix;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = new Surface(surfaceTexture);
        playMediaPlayer();
        updateSurfaceSize(width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        updateSurfaceSize(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Stops the player before the Surface it draws into is released; returning true lets the
        // TextureView release the SurfaceTexture itself.
        stop();
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (!mIsDrawed) {
            mListener.onTextureDrawed();
            mIsDrawed = true;
        }
    }

    @SuppressWarnings({"EmptyMethod", "UnnecessaryInterfaceModifier"})
    public interface Listener {
        public void onLoadStarted();
        public void onLoadFailed(Exception e);
        public void onResourceReady(int width, int height);
        public void onTextureDrawed();
    }

    public enum ScaleType {
        MATRIX, FIT_CENTER
    }
}
