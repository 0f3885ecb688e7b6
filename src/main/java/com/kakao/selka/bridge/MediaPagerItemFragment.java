/*
 * One pager page showing one MediaInfo in the preview view of its inflated layout, passing guide,
 * rotation, playback and enabled calls through to that view. Its first settings travel in the
 * arguments Bundle from newInstance and are applied when the view is created. Each edit the
 * preview emits is written back to ProfileList. The position is never stored: it is looked up as
 * the media's index in ProfileList, so it follows list changes and becomes -1 once the media is
 * gone.
 */
package com.kakao.selka.bridge;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kakao.selka.R;
import com.kakao.selka.common.MediaInfo;
import com.kakao.selka.databinding.FragmentBridgeProfilePreviewBinding;
import com.kakao.selka.util.L;

import io.reactivex.functions.Consumer;

public class MediaPagerItemFragment extends Fragment {
    private final static String BUNDLE_START_ORIENTATION = "bundle start orientation";
    private final static String BUNDLE_MEDIA_INFO = "bundle mediaInfo";
    private final static String BUNDLE_GUIDE_SHOW = "bundle guide show";
    private final static String BUNDLE_START = "bundle start";

    private MediaInfo mMediaInfo;
    private FragmentBridgeProfilePreviewBinding mBinding;

    /**
     * Settings go in the arguments Bundle rather than fields because the framework keeps the
     * arguments when it recreates the fragment; the MediaInfo must therefore be Parcelable.
     */
    public static MediaPagerItemFragment newInstance(MediaInfo mediaInfo, int orientation, boolean bIsGuideShow, boolean bIsStart) {
        MediaPagerItemFragment fragment = new MediaPagerItemFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_MEDIA_INFO, mediaInfo);
        bundle.putInt(BUNDLE_START_ORIENTATION, orientation);
        bundle.putBoolean(BUNDLE_GUIDE_SHOW, bIsGuideShow);
        bundle.putBoolean(BUNDLE_START, bIsStart);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_bridge_profile_preview, container, false);

        // Each MediaInfo the preview emits goes to ProfileList.updateEditInfo, which matches an
        // entry by equality and notifies observers with an Edit. A new subscription is made every
        // time the view is created.
        mBinding.bridgeProfilePreview.getObservable().subscribe(new Consumer<MediaInfo>() {
            @Override
            public void accept(MediaInfo mediaInfo) throws Exception {
                L.d("mediaPager ItemFragment onNext %s", mediaInfo);
                ProfileList.getInstance().updateEditInfo(mediaInfo);
            }
        });

        // Arguments are applied only after mBinding is assigned, because every setter below goes
        // through it. A fragment built without newInstance has no arguments and starts empty.
        final Bundle bundle = getArguments();
        if (bundle != null) {
            setMediaInfo((MediaInfo) bundle.getParcelable(BUNDLE_MEDIA_INFO), bundle.getInt(BUNDLE_START_ORIENTATION, 0));
            setGuideShow(bundle.getBoolean(BUNDLE_GUIDE_SHOW));
            if (bundle.getBoolean(BUNDLE_START)) {
                videoStart();
            }
        }
        return mBinding.getRoot();
    }

    /**
     * The stored MediaInfo is what getPosition looks up. The method requires onCreateView to have
     * run, since mBinding is assigned there.
     */
    public void setMediaInfo(MediaInfo mediaInfo, int orientation) {
        L.d("mediaPager ItemFragment setMediaInfo %s", mediaInfo);
        mMediaInfo = mediaInfo;
        mBinding.bridgeProfilePreview.setMediaInfo(mediaInfo, orientation);
    }

    /**
     * Returns -1 when the media is not in the list.
     */
    public int getPosition() {
        return ProfileList.getInstance().indexOf(mMediaInfo);
    }

    public void setGuideShow(boolean isShow) {
        mBinding.bridgeProfilePreview.setGuideShow(isShow);
    }

    public void rotate() {
        mBinding.bridgeProfilePreview.rotate();
    }

    public void videoStart() {
        mBinding.bridgeProfilePreview.videoStart();
    }

    public void videoStop() {
        mBinding.bridgeProfilePreview.videoStop();
    }

    public void setEnabled(boolean isEnabled) {
        mBinding.bridgeProfilePreview.setEnabled(isEnabled);
    }
}
