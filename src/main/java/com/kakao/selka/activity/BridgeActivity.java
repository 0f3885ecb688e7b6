/*
 * Shows the media items held in the shared ProfileList singleton as a horizontal thumbnail list
 * and a preview pager that cannot be swiped. The user can save the current item to public storage,
 * share it to a chosen or fixed package, or hand it to startPreviewProfileActivity. The pager's
 * current item is the only record of which item is current. List clicks go through selectCurrent,
 * and the page listener then syncs the list selection and starts the preview. Buttons are disabled
 * while paging, saving, sharing or leaving, and the matching callbacks or onResume turn them back
 * on. Changes to the list arrive through an Observer that is registered when the preview is built
 * and removed in onDestroy.
 */
package com.kakao.selka.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.databinding.DataBindingUtil;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewPropertyAnimator;

import com.kakao.selka.MainApplication;
import com.kakao.selka.R;
import com.kakao.selka.api.CzCallback;
import com.kakao.selka.bridge.MediaPagerAdapter;
import com.kakao.selka.bridge.ProfileList;
import com.kakao.selka.bridge.ProfileListAdapter;
import com.kakao.selka.bridge.ShareDialogFragment;
import com.kakao.selka.camera.sticker.model.StickerListItem;
import com.kakao.selka.common.AppPreferences;
import com.kakao.selka.common.CzAnalytics;
import com.kakao.selka.common.MediaInfo;
import com.kakao.selka.common.widget.GuidePopup;
import com.kakao.selka.databinding.ActivityBridgeBinding;
import com.kakao.selka.event.EventModel;
import com.kakao.selka.manager.AppController;
import com.kakao.selka.manager.UserManager;
import com.kakao.selka.mediasaver.FixedFileNameGenerator;
import com.kakao.selka.mediasaver.MediaSaverTask;
import com.kakao.selka.mediasaver.TimeFileNameGenerator;
import com.kakao.selka.util.L;
import com.kakao.selka.util.Util;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class BridgeActivity extends BaseAppcompatActivity implements View.OnClickListener {
    /**
     * Intent extras and saved-state keys; the guide and orientation extras are written only by the
     * newInstance factories.
     */
    private static final String EXTRA_GUIDE = "extra guide";
    private static final String STATE_MEDIA_INFO = "state media info";
    private static final String SHARE_TYPE_IMAGE = "image/*";
    private static final String SHARE_TYPE_VIDEO = "video/mp4";
    private static final String FRAGMENT_TAG_SHARE = "fragment tag share";
    private static final String EXTRA_DISPLAY_ORIENTATION = "extra display orientation";
    /**
     * Storage permission request codes; onRequestPermissionsResult uses them to decide whether a
     * granted permission resumes a save or a share.
     */
    private static final int PERMISSION_REQUEST_STORAGE_SAVE = 100;
    private static final int PERMISSION_REQUEST_STORAGE_SHARE = 200;
    private static final int EDIT_REQUEST_CODE = 300;

    private ActivityBridgeBinding mBinding;
    /**
     * Target package of the pending share, held in a field so executeShare can still read it after
     * a permission round trip; an empty or blank value means the system chooser is used.
     */
    private String mSharePackageSaved;
    /**
     * Running share task, or null when none; each of its callbacks clears it, and onPause cancels
     * it if still set.
     */
    private MediaSaverTask mShareCacheSaver;
    /**
     * Saves write to the public directory with time-based names, while shares write to the cache
     * directory with the fixed-name generator.
     */
    private String mExternalPublicDirectory;
    private String mExternalCacheDirectory;
    private TimeFileNameGenerator mTimeFileNameGenerator;
    private FixedFileNameGenerator mFixedFileNameGenerator;
    MediaPagerAdapter mMediaPagerAdapter;
    ProfileListAdapter mListAdapter;
    /**
     * Animation timings from resources, used only by showSaveComplete.
     */
    private int mSaveShowDuration;
    private int mSaveDelay;
    private int mSaveHideDuration;
    private AppController mController;

    /**
     * Created on first need in showNoti and hidden in onPause.
     */
    private GuidePopup mPopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_bridge);
        mBinding.setListener(this);
        // Enables the Path share binding only when the app language equals the code that Locale
        // reports for "in".
        mBinding.setIsEnablePath(MainApplication.getInstance().getLanguage().equals(new Locale("in").getLanguage()));

        mController = new AppController();

        Intent intent = getIntent();

        // Order matters: initializePreview creates mMediaPagerAdapter, which initializeGuideShow
        // then configures.
        initializeSaver();
        initializePreview(savedInstanceState, intent);
        initializeGuideShow(intent);
    }

    private void initializeSaver() {
        mTimeFileNameGenerator = new TimeFileNameGenerator("cheez");
        mFixedFileNameGenerator = new FixedFileNameGenerator("cheez");
        mExternalPublicDirectory = MainApplication.getInstance().getExternalStoragePublicCheezDirectory();
        mExternalCacheDirectory = MainApplication.getInstance().getExternalCacheDir().getPath();

        Resources resources = getResources();
        mSaveShowDuration = resources.getInteger(R.integer.bridge_save_show_animTime);
        mSaveDelay = resources.getInteger(R.integer.bridge_save_delay);
        mSaveHideDuration = resources.getInteger(R.integer.bridge_save_hide_animTime);
    }

    private void initializePreview(Bundle savedInstanceState, Intent intent) {
        mBinding.bridgePreview.setSwipeable(false);
        // The orientation is read once, defaulting to 0 when launched through the factory without
        // it, and is then removed from the intent.
        final int deviceOrientation = intent.getIntExtra(EXTRA_DISPLAY_ORIENTATION, 0);
        intent.removeExtra(EXTRA_DISPLAY_ORIENTATION);
        mMediaPagerAdapter = new MediaPagerAdapter(getSupportFragmentManager(), deviceOrientation);
        mBinding.bridgePreview.setAdapter(mMediaPagerAdapter);
        mBinding.bridgePreview.addOnPageChangeListener(mPageChangeListener);
        // Keeps up to five pages on each side of the current one alive, so moving between nearby
        // items does not rebuild their fragments.
        mBinding.bridgePreview.setOffscreenPageLimit(5);

        final int profileMargin = getResources().getDimensionPixelSize(R.dimen.profile_list_item_margin);
        mListAdapter = new ProfileListAdapter(this, mProfileItemClickListener);
        mBinding.bridgeProfileList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Adds a left margin to every item except position 0, so gaps appear only between items,
        // e.g. items 1 and 2 each get profileMargin on their left.
        mBinding.bridgeProfileList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                int position = parent.getChildViewHolder(view).getLayoutPosition();
                if (position != 0) {
                    outRect.left = profileMargin;
                }
            }
        });

        mBinding.bridgeProfileList.setAdapter(mListAdapter);
        ProfileList.getInstance().addObserver(mProfileListObserver);

        // Restores the previously shown item if it still exists, otherwise selects the last one.
        selectCurrent(getIndexSaved(savedInstanceState));
    }

    /**
     * Looks up the MediaInfo saved in onSaveInstanceState by value, not by index, so it is found
     * even if positions shifted. When it is absent, or no state was saved (leaving mediaInfo
     * null), the last index is used.
     */
    private int getIndexSaved(Bundle savedInstanceState) {
        MediaInfo mediaInfo = null;
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_MEDIA_INFO)) {
            mediaInfo = savedInstanceState.getParcelable(STATE_MEDIA_INFO);
        }

        if (ProfileList.getInstance().contains(mediaInfo)) {
            return ProfileList.getInstance().indexOf(mediaInfo);
        } else {
            return ProfileList.getInstance().getLastIndex();
        }
    }

    private void initializeGuideShow(Intent intent) {
        // The guide is shown by default when the extra is missing.
        boolean isShow = intent.getBooleanExtra(EXTRA_GUIDE, true);
        mMediaPagerAdapter.setGuideShow(isShow);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The system UI flags are applied again on every focus change, because they can be cleared
        // while the window lacks focus.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );

        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Each notice is shown at most once: its preference flag is written right after it
            // appears, so later focus gains skip it.
            showNoti();
        }
    }

    private void showNoti() {
        AppPreferences preferences = MainApplication.getInstance().getAppPreferences();

        if (!preferences.readShowBridgeListNoti()) {
            if (mPopup == null) {
                mPopup = new GuidePopup(this);
            }
            mPopup.show(R.string.bridge_noti_list, mBinding.bridgeProfileList.getChildAt(0), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            preferences.putShowBridgeListNoti(true);
        }

        // The full-list toast is shown only when the list is full and has not been shown before.
        if (ProfileList.getInstance().isFull()) {
            if (!preferences.readShowBridgeFullListNoti()) {
                showToast(R.string.bridge_noti_fulllist);
                preferences.putShowBridgeFullListNoti(true);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the current MediaInfo itself so getIndexSaved can find its new position after
        // recreation.
        outState.putParcelable(STATE_MEDIA_INFO, getCurrentData());
    }

    @Override
    protected void onResume() {
        super.onResume();

        CzAnalytics.screen("Bridge");

        // The list is validated on every resume; if nothing is left, the screen closes. Otherwise
        // the buttons are re-enabled (for example after "next" or a successful share disabled
        // them) and the preview restarts.
        ProfileList.getInstance().validCheck();

        if (ProfileList.getInstance().isEmpty()) {
            finish();
        } else {
            setButtonEnabled(true);
            mMediaPagerAdapter.previewStart(getCurrentIndex());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops a share that is still being prepared when the screen leaves the foreground.
        if (mShareCacheSaver != null && !mShareCacheSaver.isCancelled()) {
            mShareCacheSaver.cancel(true);
        }
        if (mPopup != null && mPopup.isShowing()) {
            mPopup.hide();
        }
        // Previews are restarted for the current index in onResume.
        mMediaPagerAdapter.previewStopAll();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mController != null) {
            mController.cancelAll();
        }

        // Unregistering is required because the singleton outlives this activity and would
        // otherwise keep calling into it.
        ProfileList.getInstance().deleteObserver(mProfileListObserver);
    }

    @Override
    public void finish() {
        // Disables all controls first so no further click is handled while the activity closes.
        setButtonEnabled(false);

        super.finish();
    }

    @Override
    public void onClick(View v) {
        L.d("onClick %s", v);
        switch (v.getId()) {
            case R.id.bridge_btn_back:
                finish();

                break;
            case R.id.bridge_btn_guide:
                mMediaPagerAdapter.toggleGuide();
                // Logs the state after the toggle.
                CzAnalytics.event("bridge_guideOnOff", mMediaPagerAdapter.isGuideShown()?"show":"none");
                break;
            case R.id.bridge_btn_rotate:
                mMediaPagerAdapter.rotate();
                break;
            case R.id.bridge_btn_share_talk:
                onShareTalkClick();
                break;
            case R.id.sharePath:
              onSharePathClick();
              break;
            case R.id.bridge_btn_share:
                ShareDialogFragment fragment =
                        new ShareDialogFragment.Builder(BridgeActivity.this).create();
                // When the builder yields no dialog, share("") shares with an empty package, which
                // later opens the system chooser.
                if (fragment == null) {
                    share("");
                } else {
                    fragment.setListener(shareId -> share(shareId))
                      .show(getSupportFragmentManager(), FRAGMENT_TAG_SHARE);
                }
                break;
            case R.id.bridge_btn_save:
                save();
                break;
            case R.id.bridge_btn_next:
                // Buttons stay disabled until onResume re-enables them on return.
                setButtonEnabled(false);
                startPreviewProfileActivity(getCurrentData());
                break;
        }
    }

    /**
     * Negative indexes are ignored. If the pager is already on i, setCurrentItem would not fire
     * onPageSelected, so the preview and list selection are updated here directly. Otherwise
     * setCurrentItem triggers mPageChangeListener, which does both.
     */
    public void selectCurrent(int i) {
        if (i >= 0) {
            L.d("selectCurrent %s", i);
            MediaInfo mediaInfo = ProfileList.getInstance().get(i);
            mBinding.setMediaInfo(mediaInfo);

            if (getCurrentIndex() == i) {
                mMediaPagerAdapter.previewStart(i);
                mListAdapter.setSelection(i);
            } else {
                mBinding.bridgePreview.setCurrentItem(i);
            }
        }
    }

    /**
     * Relies on pager positions matching ProfileList positions one to one.
     */
    private MediaInfo getCurrentData() {
        return ProfileList.getInstance().get(getCurrentIndex());
    }

    private int getCurrentIndex() {
        return mBinding.bridgePreview.getCurrentItem();
    }

    /**
     * Toggles touch handling in both adapters and the six bound buttons together.
     */
    private void setButtonEnabled(boolean enabled) {
        mListAdapter.setEnabled(enabled);
        mMediaPagerAdapter.setEnabled(enabled);

        mBinding.bridgeBtnBack.setEnabled(enabled);
        mBinding.bridgeBtnGuide.setEnabled(enabled);
        mBinding.bridgeBtnShareTalk.setEnabled(enabled);
        mBinding.bridgeBtnShare.setEnabled(enabled);
        mBinding.bridgeBtnSave.setEnabled(enabled);
        mBinding.bridgeBtnNext.setEnabled(enabled);
    }

    /**
     * Save and share run immediately only when this returns true; otherwise
     * onRequestPermissionsResult resumes them under the request code passed here.
     */
    protected boolean checkPermission(int requestCode) {
        return checkPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                "Must need Read External Storage permission!",
                requestCode,
                (dialog, which) -> showToast(R.string.common_need_permission, true));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_STORAGE_SAVE) {
            // Only one permission is requested, so only the first grant result is checked; an
            // empty result array counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                executeSave();
            } else {
                showToast(R.string.common_need_permission, true);
            }
        } else if (requestCode == PERMISSION_REQUEST_STORAGE_SHARE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                executeShare();
            } else {
                showToast(R.string.common_need_permission, true);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onShareTalkClick() {
        CzAnalytics.event("bridge_shareTalk");
        shareToTarget("com.kakao.talk");
    }

  public void onSharePathClick() {
    CzAnalytics.event("bridge_sharePath");
      shareToTarget("com.path");
  }

  private void shareToTarget(String target) {
    if (Util.verifyApplication(this, target)) {
      share(target);
    } else {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse("market://details?id=" + target));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
      if (!isAvailable(getApplicationContext(), intent)) {
        // If Google Play is not installed
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + target));
      }
      startActivity(intent);
    }
  }

  /**
   * True when at least one activity matches with MATCH_DEFAULT_ONLY; a null list counts as no
   * match.
   */
  public boolean isAvailable(Context ctx, Intent intent) {
    final PackageManager packageManager = ctx.getPackageManager();
    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    return list != null && list.size() > 0;
  }

  private void share(String packageName) {
        // Stored before the permission check because executeShare may run later from
        // onRequestPermissionsResult and reads only this field.
        mSharePackageSaved = packageName;
        if (checkPermission(PERMISSION_REQUEST_STORAGE_SHARE)) {
            executeShare();
        }
    }

    private void executeShare() {
        final MediaInfo mediaInfo = getCurrentData();

        final String className = mediaInfo.getStickerName();

        // Analytics reports "unknown" when no package was picked.
        String shareTarget = TextUtils.isEmpty(mSharePackageSaved) ? "unknown" : mSharePackageSaved;

        CzAnalytics.eventShare(shareTarget, className, (mediaInfo.getType() == MediaInfo.Type.IMAGE ? SHARE_TYPE_IMAGE : SHARE_TYPE_VIDEO).split("/")[0], mediaInfo.getFilterId());

        boolean isHighQuality = true;
        boolean isTimeName = false;
        // Buttons stay off and the waiting dialog stays up until one of the listener callbacks
        // below ends the task.
        setButtonEnabled(false);
        showWaitingDialog();

        // The file goes to the cache directory with the fixed-name generator, while executeSave
        // uses the public directory with time-based names and passes true for both flags.
        mShareCacheSaver = new MediaSaverTask(mExternalCacheDirectory, mFixedFileNameGenerator, mediaInfo, isHighQuality, isTimeName, new MediaSaverTask.MediaSavingListener() {
            @Override
            public void onSavingStarted() {

            }

            @Override
            public void onSavingFailed(String msg) {
                cancelWaitingDialog();
                setButtonEnabled(true);
                mShareCacheSaver = null;
                L.e("onSaving fail %s", msg);
                showToast(R.string.common_fail);
            }

            @Override
            public void onSavingComplete(MediaInfo mediaInfo, String outputUri) {
                cancelWaitingDialog();
                // Cleared so that onPause does not try to cancel a finished task.
                mShareCacheSaver = null;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType(mediaInfo.getType() == MediaInfo.Type.IMAGE ? SHARE_TYPE_IMAGE : SHARE_TYPE_VIDEO);
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(outputUri)));

                L.d("share %s", mSharePackageSaved);
                try {
                    // A blank package opens a chooser titled "Share to"; otherwise the intent is
                    // bound to that package. On success the buttons stay disabled until onResume.
                    if (!Util.stringIsBlank(mSharePackageSaved)) {
                        shareIntent.setPackage(mSharePackageSaved);
                        startActivity(shareIntent);
                    } else {
                        startActivity(Intent.createChooser(shareIntent, "Share to"));
                    }
                    // Event completion is reported only for logged-in users, using the ids from
                    // getEventIds.
                    if (UserManager.isLoginned()) {
                        completeEvent(getEventIds(mediaInfo.getStickerName()), new CzCallback<>());
                    }
                } catch (ActivityNotFoundException e) {
                    // No app could take the intent, so the buttons are re-enabled here, because
                    // onResume will not run.
                    showToast(R.string.bridge_share_noActivity);
                    setButtonEnabled(true);
                }
            }

            @Override
            public void onSavingCancelled() {
                cancelWaitingDialog();
                setButtonEnabled(true);
                mShareCacheSaver = null;
            }
        });
        mShareCacheSaver.execute();
    }

    /**
     * Starts from the share events that EventModel reports as applied and adds the sticker's
     * mission event id unless getMissionEventIds returns -1.
     */
    private Set<Integer> getEventIds(String className) {
        EventModel eventModel = new EventModel(MainApplication.getInstance().getAppPreferences());
        Set<Integer> ids = eventModel.getAppliedEvent("share");
        int id = getMissionEventIds(StickerListItem.class, className, "mission_share");
        if (id != -1) {
            ids.add(id);
        }
        return ids;
    }

    private void save() {
        if (checkPermission(PERMISSION_REQUEST_STORAGE_SAVE)) {
            executeSave();
        }
    }

    /**
     * Disables the buttons and shows the waiting dialog; every listener outcome closes the dialog
     * and re-enables the buttons, and only success plays the completion animation.
     */
    private void executeSave() {
        setButtonEnabled(false);
        MediaInfo mediaInfo = getCurrentData();

        showWaitingDialog();

        CzAnalytics.eventSave(mediaInfo.getStickerName(), (mediaInfo.getType() == MediaInfo.Type.IMAGE ? SHARE_TYPE_IMAGE : SHARE_TYPE_VIDEO).split("/")[0], mediaInfo.getFilterId());

        MediaSaverTask saver = new MediaSaverTask(mExternalPublicDirectory, mTimeFileNameGenerator, mediaInfo, true, true, new MediaSaverTask.MediaSavingListener() {
            @Override
            public void onSavingStarted() {

            }

            @Override
            public void onSavingFailed(String msg) {
                cancelWaitingDialog();
                setButtonEnabled(true);
                showToast(R.string.common_fail);
            }

            @Override
            public void onSavingComplete(MediaInfo mediaInfo, String outputUri) {
                cancelWaitingDialog();
                setButtonEnabled(true);
                showSaveComplete();
            }

            @Override
            public void onSavingCancelled() {
                cancelWaitingDialog();
                setButtonEnabled(true);
            }
        });
        saver.execute();
    }

    /**
     * Plays two chained phases on one ViewPropertyAnimator. First it scales from 0.1 to 1 and
     * fades in over mSaveShowDuration; then, after mSaveDelay, it fades out over mSaveHideDuration
     * and sets the view to GONE.
     */
    protected void showSaveComplete() {
        final ViewPropertyAnimator animator = mBinding.bridgeSaveComplete.animate();
        // Cancelling first lets a second save restart the animation from the beginning instead of
        // mixing with the previous one.
        animator.cancel();

        mBinding.bridgeSaveComplete.setVisibility(View.VISIBLE);
        mBinding.bridgeSaveComplete.setScaleX(0.1f);
        mBinding.bridgeSaveComplete.setScaleY(0.1f);
        mBinding.bridgeSaveComplete.setAlpha(0f);
        // setStartDelay(0) and a new listener are needed because the animator keeps the delay and
        // listener set by the previous fade-out phase.
        animator
                .setStartDelay(0)
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setDuration(mSaveShowDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        animator
                                .alpha(0f)
                                .setStartDelay(mSaveDelay)
                                .setDuration(mSaveHideDuration)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        mBinding.bridgeSaveComplete.setVisibility(View.GONE);
                                    }
                                });
                    }
                })
                .start();
    }

    /**
     * Without an orientation extra, initializePreview falls back to 0.
     */
    public static Intent newInstance(Context context, boolean guide) {
        Intent intent = new Intent(context, BridgeActivity.class);
        intent.putExtra(EXTRA_GUIDE, guide);

        return intent;
    }

    public static Intent newInstance(Context context, int displayOrientation, boolean guide) {
        Intent intent = new Intent(context, BridgeActivity.class);
        intent.putExtra(EXTRA_GUIDE, guide);
        intent.putExtra(EXTRA_DISPLAY_ORIENTATION, displayOrientation);
        L.d("bridge display orientation %s", displayOrientation);

        return intent;
    }

    /**
     * Keeps the list selection and preview in step with the pager and blocks the buttons while a
     * page change is in progress.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            L.d("viewpager onPageScrolled");
        }

        @Override
        public void onPageSelected(int position) {
            L.d("viewpager onPageSelected");
            mListAdapter.setSelection(position);
            mMediaPagerAdapter.previewStart(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            L.d("viewpager scroll state change %s %s", state, getCurrentIndex());
            // Idle re-enables the buttons; dragging and settling stop every preview and disable
            // the buttons until the pager comes to rest.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                setButtonEnabled(true);
            } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                mMediaPagerAdapter.previewStopAll();
                setButtonEnabled(false);
            } else if (state == ViewPager.SCROLL_STATE_SETTLING) {
                mMediaPagerAdapter.previewStopAll();
                setButtonEnabled(false);
            }
        }
    };

    private ProfileListAdapter.OnItemClickListener mProfileItemClickListener = new ProfileListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            selectCurrent(position);
        }

        @Override
        public void onDeleteClick(View view, int position) {
            // Only the model is changed here; mProfileListObserver rebuilds the adapters and the
            // selection. The screen closes once the list is empty.
            ProfileList.getInstance().remove(position);

            if (ProfileList.getInstance().isEmpty()) {
                finish();
            }
        }

        @Override
        public void onPlusClick() {
            // Logs the current item count, then closes this screen.
            CzAnalytics.event("bridge_mediaAdd", String.valueOf(ProfileList.getInstance().size()));
            finish();
        }
    };

    private Observer mProfileListObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // The cast expects ProfileList to pass a NotifyData with every notification.
            ProfileList.NotifyData notifyData = (ProfileList.NotifyData) data;
            int position = notifyData.position;

            if (notifyData.type.equals(ProfileList.NotifyType.Add) ||
                    notifyData.type.equals(ProfileList.NotifyType.Remove)) {
                mListAdapter.notifyDataSetChanged();
                mMediaPagerAdapter.notifyDataSetChanged();
                // After an add or remove both adapters are rebuilt, so the selection is set again
                // for the reported position, or the new last one when the last was removed.
                selectCurrent(Math.min(position, ProfileList.getInstance().getLastIndex()));
            } else if (notifyData.type.equals(ProfileList.NotifyType.Edit)) {
                mListAdapter.notifyDataSetChanged();
            }

        }
    };
}
