/*
 * Supplies pager pages for the entries of the ProfileList singleton: each position gets a
 * MediaPagerItemFragment, cached by position through weak references, so a page built earlier is
 * updated in place instead of built again. mCurrentIndex marks the one page whose video should
 * play; previewStart and previewStopAll move it and start or stop playback across the cached
 * fragments. After the list changes, notifyDataSetChanged rekeys the cache by each fragment's
 * current index in the list, and getItemPosition tells the pager which pages moved or left. Guide
 * visibility and the enabled state are pushed to every cached fragment still reachable.
 */
package com.kakao.selka.bridge;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.kakao.selka.common.MediaInfo;
import com.kakao.selka.util.L;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class MediaPagerAdapter extends FragmentStatePagerAdapter {
    private boolean mIsGuideShow = false;
    /**
     * Starting rotation given only to the page at mCurrentIndex; getItem uses it once and then
     * resets it to 0.
     */
    private int mStartOrientation = 0;
    private int mCurrentIndex = 0;
    /**
     * Keyed by list position; weak references let fragments the pager has dropped be collected, so
     * values may already be cleared.
     */
    private Map<Integer, WeakReference<MediaPagerItemFragment>> mFragments = new HashMap<>();

    public MediaPagerAdapter(FragmentManager fm, int orientation) {
        super(fm);
        // Maps the starting orientation in degrees to a preview rotation of opposite sign: 90
        // gives -90 and 270 gives 90, while 0, 180 and any other value fall through and leave 0.
        switch (orientation) {
            case 90:
                this.mStartOrientation = -90;
                break;
            case 270:
                this.mStartOrientation = 90;
                break;
        }
    }

    @Override
    public Fragment getItem(int position) {
        WeakReference<MediaPagerItemFragment> weakReference = mFragments.get(position);
        MediaPagerItemFragment fragment = weakReference == null ? null : weakReference.get();

        MediaInfo mediaInfo = ProfileList.getInstance().get(position);
        L.d("mediaPager adapter getItem %s %s", position, fragment);

        // Only the current page receives the pending start orientation; every other page is shown
        // at 0.
        int orientation = (mCurrentIndex == position) ? mStartOrientation : 0;
        // A new fragment gets its settings through arguments that it applies in onCreateView; a
        // cached one is updated directly and told to start or stop its video.
        if (fragment == null) {
            fragment = MediaPagerItemFragment.newInstance(mediaInfo, orientation, mIsGuideShow, mCurrentIndex == position);
            mFragments.put(position, new WeakReference<>(fragment));
        } else {
            fragment.setMediaInfo(mediaInfo, orientation);
            fragment.setGuideShow(mIsGuideShow);
            if (mCurrentIndex == position) {
                fragment.videoStart();
            } else {
                fragment.videoStop();
            }
        }
        // Once handed out, the start orientation is cleared, so a later rebuild of the same page
        // is shown unrotated.
        if (orientation != 0) {
            mStartOrientation = 0;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return ProfileList.getInstance().size();
    }

    @Override
    public int getItemPosition(Object object) {
        int position = POSITION_UNCHANGED;
        MediaPagerItemFragment fragment = (MediaPagerItemFragment) object;
        int fragmentPosition = fragment.getPosition();
        WeakReference<MediaPagerItemFragment> weakReference = mFragments.get(fragmentPosition);
        if (fragmentPosition == -1) {
            position = POSITION_NONE;
            L.d("mediaPager adapter getItemPosition POSITION_NONE");
        } else if (weakReference != null && fragment.equals(weakReference.get())) {
            L.d("mediaPager adapter getItemPosition POSITION_UNCHANGED");
            position = POSITION_UNCHANGED;
        } else {
            L.d("mediaPager adapter getItemPosition Change %s", fragmentPosition);
            position = fragmentPosition;
        }
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        L.d("mediaPager notifyDataSetChanged before");
        super.notifyDataSetChanged();
        L.d("mediaPager notifyDataSetChanged after");

        // Runs after super, so getItemPosition saw the old keys. The copy is needed because the
        // loop rebuilds mFragments; cleared references and fragments whose media left the list are
        // dropped.
        Map<Integer, WeakReference<MediaPagerItemFragment>> items = new HashMap<>(mFragments);

        mFragments.clear();
        for (WeakReference<MediaPagerItemFragment> weakReference : items.values()) {
            MediaPagerItemFragment fragment = weakReference.get();
            L.d("mediaPager %s %s", fragment, (fragment == null ? -1 : fragment.getPosition()));
            if (fragment != null && fragment.getPosition() >= 0) {
                mFragments.put(fragment.getPosition(), weakReference);
            }
        }
    }

    public void toggleGuide() {
        setGuideShow(!mIsGuideShow);
    }

    public void setGuideShow(boolean isShow) {
        mIsGuideShow = isShow;
        for (WeakReference<MediaPagerItemFragment> weakReference : mFragments.values()) {
            MediaPagerItemFragment fragment = weakReference == null ? null: weakReference.get();
            if (fragment != null) {
                fragment.setGuideShow(mIsGuideShow);
            }
        }
    }

    public boolean isGuideShown() {
        return mIsGuideShow;
    }

    public void rotate() {
        MediaPagerItemFragment fragment = getFragment(mCurrentIndex);
        if (fragment != null) {
            fragment.rotate();
        }
    }

    /**
     * Stops video on every cached page except index; an index of -1 matches no page, so all of
     * them stop.
     */
    private void previewStopAll(int index) {
        for (int pos : mFragments.keySet()) {
            if (pos != index) {
                MediaPagerItemFragment fragment = getFragment(pos);
                if (fragment != null) {
                    fragment.videoStop();
                }
            }
        }
    }

    public void previewStopAll() {
        // With -1 as the current index, later getItem calls start no page.
        mCurrentIndex = -1;
        previewStopAll(mCurrentIndex);
    }

    /**
     * The index is recorded first so a page built later by getItem also starts; the other pages
     * are stopped before this one starts.
     */
    public void previewStart(int index) {
        mCurrentIndex = index;
        previewStopAll(mCurrentIndex);
        MediaPagerItemFragment fragment = getFragment(index);

        if (fragment != null) {
            fragment.videoStart();
        }
    }

    private MediaPagerItemFragment getFragment(int index) {
        WeakReference<MediaPagerItemFragment> weakReference = mFragments.get(index);
        return weakReference == null ? null : weakReference.get();
    }

    public void setEnabled(boolean enabled) {
        for (WeakReference<MediaPagerItemFragment> weakReference : mFragments.values()) {
            MediaPagerItemFragment fragment = weakReference == null ? null: weakReference.get();
            if (fragment != null) {
                fragment.setEnabled(enabled);
            }
        }
    }
}
