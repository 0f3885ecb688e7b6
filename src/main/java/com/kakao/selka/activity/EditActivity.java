/*
 * Shows a media item handed in by the caller, lets the user rotate it, and returns the view's
 * media info as the activity result. The media comes from saved instance state first and from the
 * launch extra second; if neither gives media that passes isValid, a toast is shown and the
 * activity finishes. A listener on the profile view disables the rotate and OK buttons while media
 * loads and ends the screen if loading throws. Video playback stops in onPause and starts again in
 * onResume. The extra keys are private, so callers must build the launch Intent with newInstance
 * and read the result with getResultMediaInfo.
 */
package com.kakao.selka.activity;

import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.View;

import com.kakao.selka.R;
import com.kakao.selka.bridge.ProfileWrapper;
import com.kakao.selka.common.MediaInfo;
import com.kakao.selka.databinding.ActivityEditBinding;

public class EditActivity extends BaseAppcompatActivity implements View.OnClickListener {
    private static final String STATE_MEDIA_INFO = "state media info";
    private static final String EXTRA_MEDIA_INFO = "extra media info";

    private static final String RESULT_MEDIA_INFO = "result media info";

    private ActivityEditBinding mBinding;

    /**
     * Keeps the user from confirming or rotating while media is still loading; a load exception
     * closes the screen through invalidMedia.
     */
    private ProfileWrapper.Listener mEditListener = new ProfileWrapper.Listener() {
        @Override
        public void onMediaLoadingStart() {
            mBinding.editRotate.setEnabled(false);
            mBinding.editOk.setEnabled(false);
        }

        @Override
        public void onMediaLoadingEnd() {
            mBinding.editRotate.setEnabled(true);
            mBinding.editOk.setEnabled(true);
        }

        @Override
        public void onMediaLoadingException(Exception e) {
            invalidMedia();
        }

        @Override
        public void onMediaDrawed() {

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_edit);
        mBinding.setListener(this);

        // The view listener is registered first, so it is in place by the time initializeData
        // passes media to the view.
        initialize();
        initializeData(getIntent(), savedInstanceState);
    }

    private void initialize() {
        mBinding.editProfileWrapper.setOnListener(mEditListener);
    }

    /**
     * Saved state wins over the launch extra, so a recreated activity keeps the media the view
     * last held instead of what it was started with.
     */
    private void initializeData(Intent intent, Bundle savedInstanceState) {
        MediaInfo media = null;
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_MEDIA_INFO)) {
            media = savedInstanceState.getParcelable(STATE_MEDIA_INFO);
        }

        if (media == null && intent.hasExtra(EXTRA_MEDIA_INFO)) {
            media = intent.getParcelableExtra(EXTRA_MEDIA_INFO);
        }

        // Media that is missing from both sources, or fails isValid, ends the activity right away.
        if (media != null && media.isValid()) {
            mBinding.editProfileWrapper.setMediaInfo(media);
            mBinding.setMediaInfo(media);
        } else {
            invalidMedia();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        MediaInfo mediaInfo = mBinding.editProfileWrapper.getMediaInfo();
        // Null media is not saved; on recreation the missing key makes initializeData fall back to
        // the launch extra.
        if (mediaInfo != null) {
            outState.putParcelable(STATE_MEDIA_INFO, mediaInfo);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mBinding.editProfileWrapper != null) {
            // Playback is held off while the activity is not in the foreground and resumed in
            // onResume.
            mBinding.editProfileWrapper.videoStop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        MediaInfo mediaInfo = mBinding.editProfileWrapper.getMediaInfo();
        // Media that no longer passes isValid on return closes the screen with the invalid-media
        // toast.
        if (mediaInfo != null && !mediaInfo.isValid()) {
            invalidMedia();
        }

        if (mBinding.editProfileWrapper != null) {
            mBinding.editProfileWrapper.videoStart();
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Every click first stops the view's animation, whichever button was pressed.
        mBinding.editProfileWrapper.stopAnimation();

        if (id == R.id.edit_ok) {
            MediaInfo mediaInfo = mBinding.editProfileWrapper.getMediaInfo();

            // With no media held, OK reports RESULT_CANCELED just as close does.
            if (mediaInfo == null) {
                setResult(RESULT_CANCELED);
            }
            else {
                Intent intent = new Intent();
                intent.putExtra(RESULT_MEDIA_INFO, mediaInfo);

                setResult(RESULT_OK, intent);
            }

            finish();
        }
        else if (id == R.id.edit_close) {
            // Close
            setResult(RESULT_CANCELED);
            finish();
        }
        else if (id == R.id.edit_rotate) {
            // Rotate
            mBinding.editProfileWrapper.rotate();
        }
    }

    /**
     * Shows the toast and finishes without calling setResult, so the caller gets Android's default
     * RESULT_CANCELED.
     */
    private void invalidMedia() {
        showToast(R.string.invalid_media);
        finish();
    }

    /**
     * Reads the media returned with RESULT_OK; getParcelableExtra gives null when the extra is
     * absent, as after a cancel.
     */
    public static MediaInfo getResultMediaInfo(Intent data) {
        return data.getParcelableExtra(RESULT_MEDIA_INFO);
    }

    /**
     * Builds the Intent that starts this screen with the media to edit under the private extra
     * key.
     */
    public static Intent newInstance(Context context, MediaInfo mediaInfo) {
        Intent intent = new Intent(context, EditActivity.class);
        intent.putExtra(EXTRA_MEDIA_INFO, mediaInfo);
        return intent;
    }
}
