/*
 * Runs the camera screen. A filter video flow takes its frames from the camera through the flow
 * input's surface texture and draws them to an on-screen surface. Captures go to a bitmap output
 * for photos, or to an encoder surface for video and animated shots. Lifecycle callbacks build the
 * flow before the camera, because the camera needs that texture, and tear both down on pause. Face
 * detection on preview frames feeds the sticker post-processor and timed hint messages posted
 * through a main-thread handler. Saved media is wrapped in a MediaInfo and handed to the bridge
 * activity, and preferences keep the filter choice, the guide-view state and which cue popups were
 * already shown.
 */
package com.kakao.selka.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.databinding.BindingAdapter;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.kakao.facialfeaturedetection.FaceInfo;
import com.kakao.fotolab.corinne.FilterEngine;
import com.kakao.fotolab.corinne.core.FilterInfo;
import com.kakao.fotolab.corinne.core.JSONFilterInfoLoader;
import com.kakao.fotolab.corinne.core.VideoFlow;
import com.kakao.fotolab.corinne.io.BitmapOutput;
import com.kakao.fotolab.corinne.io.ScaleType;
import com.kakao.fotolab.corinne.io.SurfaceOutput;
import com.kakao.fotolab.corinne.io.VideoInput;
import com.kakao.fotolab.corinne.utils.Utils;
import com.kakao.selka.MainApplication;
import com.kakao.selka.R;
import com.kakao.selka.api.CzCallback;
import com.kakao.selka.api.model.TalkProfile;
import com.kakao.selka.camera.CameraActionListener;
import com.kakao.selka.camera.CameraException;
import com.kakao.selka.camera.CameraModule;
import com.kakao.selka.camera.CameraPictureSaver;
import com.kakao.selka.camera.CameraSettings;
import com.kakao.selka.camera.CameraSizeSelector;
import com.kakao.selka.camera.CameraUtil;
import com.kakao.selka.camera.filter.FilterListFragment;
import com.kakao.selka.camera.sticker.FaceFinder;
import com.kakao.selka.camera.sticker.StickerFilter;
import com.kakao.selka.camera.sticker.StickerListFragment;
import com.kakao.selka.camera.sticker.model.Sticker;
import com.kakao.selka.camera.sticker.model.StickerListItem;
import com.kakao.selka.camera.widget.CameraOverlayView;
import com.kakao.selka.camera.widget.ShutterButton;
import com.kakao.selka.common.AppPreferences;
import com.kakao.selka.common.AppStorage;
import com.kakao.selka.common.C;
import com.kakao.selka.common.CzAnalytics;
import com.kakao.selka.common.MediaInfo;
import com.kakao.selka.common.NetworkReceiver;
import com.kakao.selka.common.dialog.AdvertiseDialogFragment;
import com.kakao.selka.common.dialog.AlertDialogFragment;
import com.kakao.selka.common.dialog.WaitingDialog;
import com.kakao.selka.common.widget.GuidePopup;
import com.kakao.selka.databinding.ActivityCameraBinding;
import com.kakao.selka.encoder.AgifTranscodingTask;
import com.kakao.selka.encoder.CodecUtils;
import com.kakao.selka.encoder.MediaRecorder;
import com.kakao.selka.encoder.MediaRecorderListener;
import com.kakao.selka.manager.ServiceManager;
import com.kakao.selka.manager.StickerManager;
import com.kakao.selka.manager.UserManager;
import com.kakao.selka.mediasaver.TimeFileNameGenerator;
import com.kakao.selka.util.EventHelper;
import com.kakao.selka.util.IntentUtils;
import com.kakao.selka.util.L;
import com.kakao.selka.util.Util;
import com.kakao.selka.util.ViewUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Listens for camera, preview surface, shutter, list fragment, face finder, overlay, network and
 * checkbox callbacks, so almost all behaviour enters through the overridden methods below rather
 * than through calls from other classes.
 */
public class CameraActivity extends BaseActivity implements CameraActionListener,
        SurfaceHolder.Callback, View.OnClickListener, ShutterButton.ShutterButtonListener, FilterListFragment.OnFilterListActionListener,
        StickerListFragment.OnStickerListActionListener, FaceFinder.FaceFindingListener, CameraOverlayView.OnActionListener,
        NetworkReceiver.NetworkConnectionListener, CompoundButton.OnCheckedChangeListener {

    private static final String FRAGMENT_TAG_TALK_EMAIL = "FRAGMENT_TAG_TALK_EMAIL";

    private static final String TAG = CameraActivity.class.getSimpleName();

    /**
     * The permission request codes and REQUEST_CODE_GALLERY both use 2 for the gallery. They
     * arrive in different callbacks, onRequestPermissionsResult and onActivityResult, so the
     * values do not collide.
     */
    private static final int PERMISSIONS_REQUEST_CAMERA = 1;

    private static final int PERMISSIONS_REQUEST_GALLERY = 2;
    private static final int REQUEST_CODE_GALLERY = 2;

    private static final String FRAGMENT_TAG_LIST_STICKER = "FRAGMENT_LIST_STICKER";
    private static final String STATE_FILTER_SELECTION = "STATE_FILTER_SELECTION";
    private static final String STATE_CAMERA_GUIDE_VIEW_VISIBLE = "STATE_CAMERA_GUIDE_VIEW_VISIBLE";

    /**
     * Guide popup tags are tested as bit masks in hideGuidePopup. No two of 2, 8 and 17 share a
     * set bit, and 0 means hide whatever popup is showing.
     */
    private static final int TAG_GUIDE_POPUP_ANY = 0;
    private static final int TAG_GUIDE_POPUP_VIDEO = 2;
    private static final int TAG_GUIDE_POPUP_LANDSCAPE = 8;
    private static final int TAG_GUIDE_POPUP_ANIMATED_SHOT = 17;

    /**
     * Volume-key captures always start a countdown of three steps, each SHOW_TIMER_DELAY_SEC
     * seconds long.
     */
    private static final int VOLUME_KEY_CAPTURE_INTERVAL = 3;

    private static final int SHOW_TIMER_DELAY_SEC = 1;

    /**
     * Message codes for MainHandler. Each one shows a delayed face hint and is removed again once
     * detection makes the hint unnecessary.
     */
    private static final int MSG_SHOW_FACE_MESSAGE = 1;
    private static final int MSG_SHOW_MOUTH_MESSAGE = 2;

    private static final int SHOW_FACE_MESSAGE_DELAY_MS = 1000;
    private static final int SHOW_MOUTH_MESSAGE_DELAY_MS = 3000;

    private ActivityCameraBinding mBinding;
    private int mShortAnimationTime;

    private AppPreferences mAppPreferences;

    private ServiceManager mServiceManager;
    private UserManager mUserManager;

    private MainHandler mMainHandler;

    private FilterListFragment mFilterListFragment;
    private StickerListFragment mStickerListFragment;
    private List<FilterInfo> mFilterInfoList;

    private VideoInput mVideoInput;
    private VideoFlow mFlow;
    private BitmapOutput mBitmapOutput;
    private SurfaceOutput mScreenOutput;
    private SurfaceOutput mEncoderOutput;
    private StickerFilter mStickerFilter;

    private CameraModule mCameraModule;

    private CameraPictureSaver mBitmapSaver;
    private TimeFileNameGenerator mFileNameGenerator;
    private MediaRecorder mMediaRecorder;
    private MainOrientationEventListener mOrientationEventListener;

    private MediaActionSound mActionSound;

    private Disposable mTimingDisposable;
    private Disposable mBlankDisposable;
    private GuidePopup mGuidePopup;

    private NetworkReceiver mNetworkReceiver;

    /**
     * Event sticker stored while its lock-image dialog is shown. It is replayed through
     * onEventStickerSelected when a REQUEST_LOGIN result arrives, then cleared.
     */
    private StickerListItem mTempSticker;

    private FaceFinder mFaceFinder;

    /**
     * Index into mFilterInfoList. It is saved to the instance-state bundle on recreation and to
     * preferences on every filter change.
     */
    private int mCurrentFilter;
    private Sticker mCurrentSticker;

    private boolean mResumed;
    private boolean mHasCameraPermission;

    private int mDeviceOrientation;
    /**
     * Width-to-height ratio chosen from the real display size. prepareCameraView uses it to pick
     * the surface size for the camera preview size.
     */
    private double mTargetOutputRatio;

    private int mCameraPreviewWidth;
    private int mCameraPreviewHeight;
    private int mCameraFacing;
    /**
     * Rotation in degrees the camera frames need for the display. It is passed to the face finder,
     * the overlay and the video input.
     */
    private int mCameraDisplayOrientation;

    private boolean mVideoRecordingStarted;
    /**
     * Timestamp of the first positive progress callback. Zero means no frame has been reported
     * yet, and recording time is measured from this value.
     */
    private long mRecordingStartTime = 0;
    private long mRecordingElapsed = 0L;

    /**
     * Set in takePicture and cleared when the save succeeds or handleCapturePictureError runs.
     * While it is true, shutter presses are ignored.
     */
    private boolean mPictureTaking = false;

    /**
     * Pending hint flags. The face hint stays pending until a face is found; the mouth hint stays
     * pending until an open mouth is seen.
     */
    private boolean mShouldFaceMessage;
    private boolean mShouldMouthMessage;

    private boolean mShouldShowLandscapeCue;
    private boolean mShouldShowVideoCue;
    private boolean mShouldShowAnimatedCue;

    /**
     * True only when the stored preference still allows animated photos and the device can produce
     * them from AVC video. It is set in initViews.
     */
    boolean isSupportedAnimatedPhoto;

    /**
     * Keeps overlapping sticker syncs from starting. It is cleared on completion or on error.
     */
    private boolean isSyncingSticker;

    /**
     * Foreground drawable of the camera view. It is briefly flashed from opaque to transparent as
     * capture feedback and is otherwise kept invisible.
     */
    Drawable mPreviewForeground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        L.d(TAG + ":onCreate");

        // Layout flags are added before super.onCreate, so the window is drawn edge to edge from
        // its first layout.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);

        super.onCreate(savedInstanceState);
        mShortAnimationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mCurrentSticker = Sticker.NONE;
        mCurrentFilter = 0;
        mFileNameGenerator = new TimeFileNameGenerator("cheez");
        mMainHandler = new MainHandler(getMainLooper());
        mAppPreferences = MainApplication.getInstance().getAppPreferences();
        mOrientationEventListener = new MainOrientationEventListener(this);
        mFaceFinder = new FaceFinder(this, this);
        mServiceManager = new ServiceManager();
        mUserManager = new UserManager();
        Point displaySize = new Point();
        // getRealSize includes the area under system bars, so the ratio reflects the whole
        // physical screen.
        getWindowManager().getDefaultDisplay().getRealSize(displaySize);
        mTargetOutputRatio = CameraSizeSelector.selectTargetOutputRatio(displaySize);

        L.d("CameraActivity:onCreate - display size:%dx%d, target ratio:%.3f",
                displaySize.x, displaySize.y, mTargetOutputRatio);

        // Read early so that onResume knows whether to build the camera without asking again.
        mHasCameraPermission = hasPermission(Manifest.permission.CAMERA);
        prepareMediaActionSound();

        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_camera);
        mBinding.setListener(this);

        // initViews has to run before checkGuideShow, because the animated-shot cue depends on
        // isSupportedAnimatedPhoto, which initViews sets.
        initViews();

        restoreState(savedInstanceState);
        checkNew();
        checkTalkEmail();
        checkGuideShow();
        registerNetworkReceiver();

        // When this returns false, the flow and camera are built later, either by the permission
        // result handler or by onResume once the permission is held.
        if (checkCameraPermission()) {
            initVideoFlow();
            initCamera();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The low-profile fullscreen flags are re-applied on every focus change, because the
        // system can clear them while the window is in the background.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        super.onWindowFocusChanged(hasFocus);
        // At most one cue is shown per focus gain, in this order: animated shot, then landscape,
        // then video. Each show clears its own flag, so the next gain moves on to the following
        // cue.
        if (hasFocus) {
            if (mShouldShowAnimatedCue) {
                showAnimatedShotGuidePopup();
            } else if (mShouldShowLandscapeCue) {
                showLandscapeGuidePopup();
            } else if (mShouldShowVideoCue) {
                showVideoGuidePopup();
            }
        }
    }

    /**
     * Stores the animated-shot bit in the notification flags so checkGuideShow never schedules
     * this cue again. The popup sits above the toggle and is shifted up and left by the dimension
     * offset.
     */
    private void showAnimatedShotGuidePopup() {
        mShouldShowAnimatedCue = false;
        if (mGuidePopup == null) mGuidePopup = new GuidePopup(this);
        int offset = getResources().getDimensionPixelSize(R.dimen.camera_guideview_animated_shot_offset);
        mGuidePopup.show(R.string.camera_animation_shot_cue, mBinding.animatedShot, Gravity.TOP | Gravity.CENTER_HORIZONTAL, -offset, -offset,
                TAG_GUIDE_POPUP_ANIMATED_SHOT);
        mAppPreferences.putCameraNoti(mAppPreferences.readCameraNoti() | AppPreferences.CAMERA_NOTI_SHOT_ANIMATED);
    }

    /**
     * Shows the cue, and clears its pending flag, only while the animated-shot toggle is checked.
     * Otherwise the video cue stays pending for a later focus change.
     */
    private void showVideoGuidePopup() {
        if (mBinding.animatedShot.isChecked()) {
            mShouldShowVideoCue = false;
            if (mGuidePopup == null) mGuidePopup = new GuidePopup(this);
            mGuidePopup.show(R.string.camera_video_cue, mBinding.shutter, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0, TAG_GUIDE_POPUP_VIDEO);
            mAppPreferences.putCameraNoti(mAppPreferences.readCameraNoti() | AppPreferences.CAMERA_NOTI_VIDEO);
        }
    }

    /**
     * Anchored to the stickers view with its top-left gravity and raised by the button offset. The
     * landscape bit is persisted so the cue appears only once.
     */
    private void showLandscapeGuidePopup() {
        mShouldShowLandscapeCue = false;
        if (mGuidePopup == null) mGuidePopup = new GuidePopup(this);
        int offset = getResources().getDimensionPixelSize(R.dimen.camera_guideview_button_offset);
        mGuidePopup.show(R.string.camera_landscape_cue, mBinding.stickers, Gravity.TOP | Gravity.LEFT, 0, -offset, TAG_GUIDE_POPUP_LANDSCAPE);
        mAppPreferences.putCameraNoti(mAppPreferences.readCameraNoti() | AppPreferences.CAMERA_NOTI_LANDSCAPE);
    }

    /**
     * Example: a tag of 2|17, which is 19, hides a popup tagged 2 (2&19=2) or 17 (17&19=17) but
     * leaves one tagged 8 (8&19=0). A popup whose tag is not an Integer is hidden for any non-zero
     * tag.
     */
    private void hideGuidePopup(int tag) {
        if (mGuidePopup != null && mGuidePopup.isShowing()) {
            if (tag == TAG_GUIDE_POPUP_ANY) {
                mGuidePopup.hide();
            } else {
                if (mGuidePopup.getTag() instanceof Integer) {
                    int popupTag = (int) mGuidePopup.getTag();
                    if ((popupTag & tag) != 0) mGuidePopup.hide();
                } else {
                    mGuidePopup.hide();
                }
            }
        }
    }

    /**
     * A cue is pending only while its bit is missing from the stored flags. The animated cue also
     * needs animated photos to be supported.
     */
    private void checkGuideShow() {
        int noti = mAppPreferences.readCameraNoti();
        mShouldShowAnimatedCue = isSupportedAnimatedPhoto && ((AppPreferences.CAMERA_NOTI_SHOT_ANIMATED & noti) == 0);
        mShouldShowLandscapeCue = ((AppPreferences.CAMERA_NOTI_LANDSCAPE & noti) == 0);
        mShouldShowVideoCue = ((AppPreferences.CAMERA_NOTI_VIDEO & noti) == 0);
    }

    /**
     * When the launching intent carries a non-empty EXTRA_SCHEME_EMAIL, fetches the signed-in talk
     * profile and shows a non-cancelable warning if its email differs. A reply that arrives while
     * the activity is paused is dropped.
     */
    private void checkTalkEmail() {
        final Intent intent = getIntent();
        if (intent != null) {
            L.d(TAG + ":checkTalkEmail - %s", intent.getStringExtra("EXTRA_SCHEME_EMAIL"));
            if (intent.hasExtra("EXTRA_SCHEME_EMAIL")) {
                final String talkEmail = intent.getStringExtra("EXTRA_SCHEME_EMAIL");
                if (!TextUtils.isEmpty(talkEmail)) {
                    mUserManager.getUsersTalk(new CzCallback<TalkProfile>() {
                        @Override
                        public void onSuccess(TalkProfile talkProfile) {
                            if (!mResumed) return;
                            if (!talkEmail.equals(talkProfile.getEmail())) {
                                final AlertDialogFragment dialog = new AlertDialogFragment.Builder(CameraActivity.this)
                                        .setCancelable(false).setMessage(R.string.preview_different_accounts_message)
                                        .setType(AlertDialogFragment.IconType.WARNING).create();
                                dialog.show(getSupportFragmentManager(), FRAGMENT_TAG_TALK_EMAIL);
                            }
                        }

                        @Override
                        public void onFailed(Exception error) {
                            L.e(error);
                            showErrorToast(error, false);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs only on a fresh start, not on recreation, so deep-link screens and event popups are
        // not shown a second time.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            if (intent != null && intent.getData() != null) {
                final Uri data = intent.getData();
                // The URI host picks the action and the URI path serves as the id. Any other host
                // is ignored.
                switch (data.getHost()) {
                    case "notice":
                        final String noticeId = data.getPath();
                        if (!TextUtils.isEmpty(noticeId)) {
                            startActivity(IntentUtils.newNotice(this, noticeId));
                        }
                        break;

                    case "event":
                        final String eventId = data.getPath();
                        if (!TextUtils.isEmpty(eventId)) {
                            // The path from getPath starts with a slash, so "/events" plus "/12"
                            // gives "/events/12", the same shape as the branch below.
                            AdvertiseDialogFragment.newInstance(Util.makeCheezLink("/events" + eventId))
                                    .show(getSupportFragmentManager(), "popup");
                        }
                        break;

                    default:
                        break;
                }
            } else {
                // Without a deep link, the newest event is shown once. Storing lastId as the seen
                // id keeps the popup away until a different id is stored.
                if (mAppPreferences.readEventCount() > 0) {
                    int lastId = mAppPreferences.readEventLastId();
                    if (mAppPreferences.readEventId() != lastId) {
                        mAppPreferences.putEventId(lastId);
                        AdvertiseDialogFragment.newInstance(Util.makeCheezLink("/events/" + lastId))
                                .show(getSupportFragmentManager(), "popup");
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Syncs on every start. A true result lights the new-sticker badge through
        // onStickerSynced.
        syncStickers(true);
    }

    @Override
    protected void onResume() {
        L.d(TAG + ":onResume");
        super.onResume();
        CzAnalytics.screen("Camera");
        mResumed = true;
        // The new-sticker badge follows the stored notice count each time the screen resumes.
        mBinding.setHasNewSticker(mAppPreferences.readNoticeCount() > 0);
        if (mHasCameraPermission) {
            initCameraAndVideoFlow();
        } else {
            // Without camera permission, the controls that need a preview stay disabled, since
            // onPreviewStarted will never enable them.
            mBinding.guideProfile.setEnabled(false);
            mBinding.switcher.setEnabled(false);
            mBinding.shutter.setEnabled(false);
            mBinding.shutter.setRecordingActionEnabled(false);
        }
    }

    @Override
    protected void onPause() {
        L.d(TAG + ":onPause");
        super.onPause();
        // Teardown order matters. The countdown is cancelled so it cannot fire a capture, then a
        // running recording is cancelled while the flow and encoder output still exist, and only
        // then are the camera and flow released.
        mResumed = false;
        if (mTimingDisposable != null) {
            mTimingDisposable.dispose();
            mTimingDisposable = null;
        }
        if (mVideoRecordingStarted) stopRecording(true);
        releaseCamera();
        releaseVideoFlow();
        hideGuidePopup(TAG_GUIDE_POPUP_ANY);
        mOrientationEventListener.disable();

        mFaceFinder.stop();
        mBinding.overlay.resetMessageView();
        // Pending face hints are dropped so they cannot appear after the activity comes back.
        mMainHandler.removeMessages(MSG_SHOW_FACE_MESSAGE);
        mMainHandler.removeMessages(MSG_SHOW_MOUTH_MESSAGE);

        mBinding.preview.deleteSurface();
    }

    @Override
    protected void onStop() {
        L.d(TAG + ":onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        L.d(TAG + ":onDestroy");
        super.onDestroy();
        unregisterNetworkReceiver();
        // Network calls are cancelled, the shutter sound is released, and FilterEngine.destroy
        // runs after releaseVideoFlow has already queued its releases in onPause.
        mServiceManager.cancelAll();
        mActionSound.release();
        FilterEngine.destroy();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Keeps references to list fragments as they attach. This includes the ones restored by
        // the fragment manager, so they are not created twice.
        if (fragment instanceof StickerListFragment) {
            mStickerListFragment = (StickerListFragment) fragment;
        } else if (fragment instanceof FilterListFragment) {
            mFilterListFragment = (FilterListFragment) fragment;
            // This is the only place mFilterInfoList is loaded. initVideoFlow and every filter
            // index lookup depend on it, so the filter fragment must attach before the flow is
            // built.
            loadFilterList();
            mFilterListFragment.setFilterList(mFilterInfoList, mAppPreferences.readFilterSelection());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        L.d(TAG + ":onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        L.d(TAG + ":onBackPressed");
        // A running countdown takes priority: Back cancels it and re-enables recording. Only when
        // no countdown is running does Back close a layer or leave.
        if (mTimingDisposable != null) {
            mTimingDisposable.dispose();
            mTimingDisposable = null;
            mBinding.shutter.setRecordingActionEnabled(true);
        } else {
            if (!closeOpenedLayer(true)) {
                // super.onBackPressed can throw IllegalStateException after the state is saved. In
                // that case the activity simply finishes.
                try {
                    super.onBackPressed();
                } catch (IllegalStateException e) {
                    finish();
                }
            }
        }
    }

    @Override
    public void onLowMemory() {
        L.d(TAG + ":onLowMemory");
        super.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        L.d(TAG + ":onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Saved so restoreStateFromBundle can restore the filter and guide view without reading
        // preferences.
        outState.putInt(STATE_FILTER_SELECTION, mCurrentFilter);
        outState.putBoolean(STATE_CAMERA_GUIDE_VIEW_VISIBLE, mBinding.overlay.getCameraGuideViewVisible());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Returning from login replays the event sticker that required it, then forgets it so
            // it is applied only once.
            case EventHelper.REQUEST_LOGIN:
                if (mTempSticker != null) {
                    onEventStickerSelected(mTempSticker);
                    mTempSticker = null;
                }
                break;
        }

        // A gallery result without media opens the profile screen. With media, it goes to the
        // bridge activity with the current guide-view visibility.
        if (requestCode == REQUEST_CODE_GALLERY && resultCode == RESULT_OK) {
            final MediaInfo mediaInfo = GalleryActivity.getResultMediaInfo(data);
            if (mediaInfo == null) {
                startProfile();
            } else {
                startBridgeActivity(mediaInfo, mBinding.overlay.isCameraGuideVisible());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CAMERA:
                handleCameraPermissionResult(permissions, grantResults);
                break;
            case PERMISSIONS_REQUEST_GALLERY:
                handleGalleryPermissionResult(permissions, grantResults);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Frames go to the face finder only while a sticker is selected. They carry the preview size,
     * facing and both orientations the finder needs to map faces onto the frame.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mFaceFinder != null && !Sticker.NONE.equals(mCurrentSticker)) {
            mFaceFinder.enqueue(data, mCameraPreviewWidth, mCameraPreviewHeight, mCameraFacing,
                    mCameraDisplayOrientation, mDeviceOrientation, System.currentTimeMillis());
        }
    }

    /**
     * Face positions always go to the sticker filter. The first non-empty face list ends the face
     * hint and, for stickers with an action item, schedules the mouth hint after 3000 ms; an open
     * mouth later cancels that hint.
     */
    @Override
    public void faceAvailable(List<FaceInfo> faceInfos, boolean mouthOpened, int width, int height, int orientation, long time) {
        if (mStickerFilter != null) {
            mStickerFilter.setFaceInfo(faceInfos, width, height, orientation);
            if (mShouldFaceMessage && faceInfos.size() > 0) {
                mShouldFaceMessage = false;
                mMainHandler.removeMessages(MSG_SHOW_FACE_MESSAGE);
                mBinding.overlay.hideFaceMessage();
                mShouldMouthMessage = mStickerFilter.getSticker().hasActionItem();
                if (mShouldMouthMessage) {
                    mMainHandler.sendEmptyMessageDelayed(MSG_SHOW_MOUTH_MESSAGE, SHOW_MOUTH_MESSAGE_DELAY_MS);
                }
            }
            if (mShouldMouthMessage && mouthOpened) {
                mShouldMouthMessage = false;
                mMainHandler.removeMessages(MSG_SHOW_MOUTH_MESSAGE);
                mBinding.overlay.hideFaceMessage();
            }
        }
    }

    @Override
    public void onPreviewStarted() {
        L.d("CameraActivity:onPreviewStarted");
        // The flow is started here when needed, so frames render only once the camera is actually
        // delivering them.
        if (mFlow != null && !mFlow.isRunning()) {
            mFlow.run();
        }
        // Flash is enabled only when the flash view holds a mode. onCameraPrepared clears the mode
        // list when there are zero or one modes.
        mBinding.flash.setEnabled(mBinding.flash.getFlashMode() != null);
        mBinding.timer.setEnabled(true);
        mBinding.guideProfile.setEnabled(true);
        mBinding.switcher.setEnabled(true);
        mBinding.shutter.setEnabled(true);
        mBinding.shutter.setRecordingActionEnabled(true);
    }

    @Override
    public void onCaptureReady(int previewWidth, int previewHeight,
                               int displayOrientation, long time, Location loc) {
        L.d("CameraActivity:onCaptureReady");
        // A step of the photo path: takePicture asks the camera, the camera calls back here, and
        // capturePicture grabs the filtered bitmap. Nothing happens if the flow is gone or the
        // activity is paused.
        if (mFlow != null && mResumed) {
            capturePicture(time, loc);
        }
    }

    @Override
    public void onPictureSaved(Uri uri) {
        L.d("activity: onSaved - %s", uri);
    }

    @Override
    public void onCameraPrepared(CameraSettings settings) {
        L.d("CameraActivity:onCameraPrepared");

        // Stores the preview geometry that onPreviewFrame and prepareCameraView read later.
        final int[] previewSize = settings.getPreviewSize();
        mCameraPreviewWidth = previewSize[0];
        mCameraPreviewHeight = previewSize[1];
        mCameraFacing = settings.getCameraFacing();
        mCameraDisplayOrientation = settings.getDisplayOrientation();

        prepareCameraView();

        final List<String> flashModes = settings.getSupportedFlashModes();
        // With no flash or a single mode there is nothing to cycle through, so the flash control
        // is cleared instead of being given a mode list.
        if (flashModes == null || flashModes.size() == 1) {
            mBinding.flash.clearStateList();
        } else {
            mBinding.flash.updateFlashModes(settings.getSupportedFlashModes());
            mBinding.flash.setFlashMode(settings.getFlash());
        }

        mBinding.timer.setInterval(settings.getTimerInterval());
    }

    /**
     * Sizes the on-screen surface for the target ratio, then tells the video input to crop to that
     * surface shape. For example, a 1080x1920 surface gives a crop ratio of 0.5625, so filtered
     * frames match the visible preview.
     */
    private void prepareCameraView() {
        final int[] surfaceSize = new int[2];

        CameraSizeSelector.selectSurfaceSize(mTargetOutputRatio,
                mCameraPreviewWidth, mCameraPreviewHeight,
                mCameraDisplayOrientation, surfaceSize);

        mBinding.preview.createSurface(surfaceSize[0], surfaceSize[1]);
        mBinding.overlay.onPreviewSizeChanged(mCameraPreviewWidth, mCameraPreviewHeight, mCameraDisplayOrientation);

        mVideoInput.setSize(mCameraPreviewWidth, mCameraPreviewHeight);
        mVideoInput.setCropRatio((float) surfaceSize[0] / surfaceSize[1]);
        mVideoInput.setCameraOrientation(mCameraDisplayOrientation, mCameraFacing);

        L.d("CameraActivity:prepareCameraView - preview: %dx%d",
                mCameraPreviewWidth, mCameraPreviewHeight);
    }

    @Override
    public void onAutoFocus(boolean focused, Camera camera) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        L.d("CameraActivity:surfaceCreated");
        // The screen output is attached before the preview starts, so the first frames already
        // have a place to draw.
        mScreenOutput = new SurfaceOutput(holder.getSurface());
        if (mFlow != null) mFlow.addOutput(mScreenOutput).update();
        mCameraModule.startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        L.d("CameraActivity:surfaceChanged %dx%d", width, height);
        mScreenOutput.setSize(width, height);
        // FIT_Y scaling is also copied to the encoder output in startRecording, so recordings are
        // framed like the preview.
        mScreenOutput.setScaleType(ScaleType.FIT_Y);
        if (mCameraModule != null) {
            // The camera module gets the overlay's preview frame size, presumably for mapping
            // focus taps.
            mCameraModule.onPreviewFrameSizeChanged(mBinding.overlay.getPreviewFrameWidth(), mBinding.overlay.getPreviewFrameHeight());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        L.d(TAG + ":surfaceDestroyed");

        if (mFlow != null && mFlow.removeOutput(mScreenOutput)) {
            mFlow.update();
        }

        // The output is first removed from the flow above. The field is cleared here, and the
        // output is released later on the engine context.
        final SurfaceOutput releasedScreenOutput = mScreenOutput;
        mScreenOutput = null;
        FilterEngine.instance().execute(context -> {
            releasedScreenOutput.release();
        });
    }

    @Override
    public void onClick(final View v) {
        // isSuccessiveClick debounces rapid taps. Clicks are also ignored while paused, because
        // the camera and flow are released then.
        if (isSuccessiveClick())
            return;
        if (mResumed) {
            switch (v.getId()) {
                case R.id.album:
                    if (checkGalleryPermission()) {
                        CzAnalytics.event("capture_load");
                        startGalleryActivity(REQUEST_CODE_GALLERY);
                    }
                    break;
                case R.id.guideProfile:
                    toggleGuideView();
                    break;
                case R.id.profile:
                    startProfile();
                    break;
                case R.id.switcher:
                    switchCamera();
                    break;
                case R.id.flash:
                    toggleFlash();
                    break;
                case R.id.timer:
                    toggleTimer();
                    break;
                case R.id.setting:
                    startSettingActivity();
                    break;
                case R.id.more:
                    toggleMore();
                    break;
                case R.id.sticker:
                    toggleStickerList();
                    // The icon animation is restarted on the next animation frame. stop() comes
                    // first, because start() on a running AnimationDrawable has no effect.
                    v.postOnAnimation(() -> {
                        final AnimationDrawable drawable = (AnimationDrawable) ((ImageView) v).getDrawable();
                        drawable.stop();
                        drawable.start();
                    });
                    break;
                case R.id.filter:
                    toggleFilterList();
                    v.postOnAnimation(() -> {
                        final AnimationDrawable drawable = (AnimationDrawable) ((ImageView) v).getDrawable();
                        drawable.stop();
                        drawable.start();
                    });
                    break;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mBinding.shutter.setAnimatedShot(isChecked);
        // CompoundButton.getButtonDrawable exists only from API 23. The start is posted so it
        // happens after the checked state has switched the drawable's current frame.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            buttonView.post(() -> {
                final Drawable d = buttonView.getButtonDrawable();
                if (d != null) {
                    final AnimationDrawable drawable = (AnimationDrawable) d.getCurrent();
                    drawable.start();
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Volume keys close any open layer and start a three-second countdown capture. The
                // event is consumed so the volume does not change.
                onPrepareCapture();
                capture(VOLUME_KEY_CAPTURE_INTERVAL);
                consumed = true;
                break;
            default:
                consumed = super.onKeyDown(keyCode, event);
                break;
        }
        return consumed;
    }

    @Override
    public void onPreviewTapUp(int x, int y) {
        // A tap first closes any open list or sub-menu. The camera focuses only when there was
        // nothing to close.
        if (mResumed && !closeOpenedLayer(true) && mCameraModule != null) {
            mCameraModule.tapToFocus(x, y);
        }
    }

    @Override
    public void onPreviewFling(int direction) {
        // Flings move through filters with wrap-around. With 5 filters, a left fling from index 4
        // goes to (4+1)%5=0, and a right fling from index 0 goes to 4.
        if (direction == CameraOverlayView.FLING_TO_LEFT) {
            changeFilter((mCurrentFilter + 1) % mFilterInfoList.size(), true);
        } else if (direction == CameraOverlayView.FLING_TO_RIGHT) {
            changeFilter(mCurrentFilter == 0 ? mFilterInfoList.size() - 1 : mCurrentFilter - 1, true);
        }
        if (mFilterListFragment.isVisible()) {
            mFilterListFragment.scrollToSelection(mCurrentFilter);
        }
    }

    @Override
    public void onPrepareCapture() {
        // Called before capture starts, so popups and open layers are not left over the screen
        // during the shot.
        hideGuidePopup(TAG_GUIDE_POPUP_ANY);
        closeOpenedLayer(false);
    }

    @Override
    public void onPictureCaptureClicked() {
        L.d("CameraActivity:onPictureCaptureClicked: resumed:%b, pictureTaking:%b, timerActing:%b",
                mResumed, mPictureTaking, isInTimer());
        if (isSuccessiveClick()) {
            return;
        }
        // A press during an unfinished photo is ignored. A non-zero timer interval starts a
        // countdown instead of capturing at once.
        if (mResumed && !mPictureTaking) {
            final int interval = mBinding.timer.getInterval();
            capture(interval);
        }
    }

    @Override
    public void onAnimatedCapture() {
        L.d("CameraActivity:onAnimatedCapture: resumed:%b, pictureTaking:%b, timerActing:%b",
                mResumed, mPictureTaking, isInTimer());

        if (isSuccessiveClick()) {
            return;
        }
        if (mResumed && !mPictureTaking) {
            final int interval = mBinding.timer.getInterval();
            capture(interval);
        }
    }

    @Override
    public void onVideoCaptureStart() {
        L.d("CameraActivity:onVideoCaptureStart");
        // Recording cannot start while a countdown is running or while the activity is paused.
        if (!mVideoRecordingStarted && !isInTimer() && mResumed) {
            startRecording();
        }
    }

    @Override
    public void onVideoCaptureEnd() {
        L.d("CameraActivity:onVideoCaptureEnd: recording started:%b, picutre timer acting:%b",
                mVideoRecordingStarted, isInTimer());
        if (mVideoRecordingStarted && !isInTimer()) {
            // A negative timestamp tells updateRecordingProgress to stop. The recording is
            // cancelled when it is shorter than the minimum length.
            updateRecordingProgress(-1);

            CzAnalytics.event("select_filter", mFilterInfoList.get(mCurrentFilter).getFilterId());
            CzAnalytics.event("use_camera_pos", mCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK ? "Back" : "Front");
            CzAnalytics.event("capture_mode", "video");
        }
    }

    private void capture(int interval) {
        // An interval of 0 captures immediately, as a photo or an animated shot depending on the
        // toggle. Any other interval replaces a running countdown with a new one of that many
        // steps.
        if (interval == 0) {
            setupViewForCapture(false);
            if (mBinding.animatedShot.isChecked()) {
                takeAnimatedShot();
            } else {
                takePicture();
            }
        } else {
            if (isInTimer()) {
                mTimingDisposable.dispose();
            }
            mTimingDisposable = timingShutter(interval);
        }
    }

    @Override
    public void onFilterSelected(FilterInfo filter) {
        final int index = mFilterInfoList.indexOf(filter);
        changeFilter(index, false);
    }

    @Override
    public void onStickerSelected(Sticker sticker) {
        L.d("Sticker selected: %s, %s",
                (sticker == null ? "null" : sticker.toString()), mCurrentSticker.toString());
        changeSticker(sticker);
    }

    @Override
    public void onStickerSynced(boolean updated) {
        // Sets the new-sticker badge directly from the sync result.
        mBinding.setHasNewSticker(updated);
    }

    @Override
    public void onEventStickerSelected(StickerListItem item) {
        // An item with a lock image is remembered in mTempSticker while its dialog is shown, so it
        // can be applied after login. An item with only a message shows a plain event dialog.
        EventHelper.applyEvent(item);
        final String url = item.getLockImage();
        final String message = item.getMessage();
        L.d("url %s message %s", url, message);
        if (!Util.stringIsBlank(url)) {
            mTempSticker = item;
            EventHelper.popupEventDialog2(this, getSupportFragmentManager(), url, true);
        } else if (!Util.stringIsBlank(message)) {
            EventHelper.popupEventDialog(this, getSupportFragmentManager(), message);
        }
    }

    @Override
    public void onNetworkConnected() {
    }

    @Override
    public void onNetworkDisconnected() {
    }

    private boolean isInTimer() {
        // A countdown is active only while its disposable exists and has not been disposed.
        // timingShutter's completion sets the field to null.
        return mTimingDisposable != null && !mTimingDisposable.isDisposed();
    }

    private void changeSticker(Sticker sticker) {
        changeSticker(sticker, false);
    }

    private void changeSticker(Sticker sticker, boolean force) {
        // A null sticker means NONE. Nothing is applied while no flow exists; initVideoFlow
        // re-applies mCurrentSticker later.
        if (sticker == null) sticker = Sticker.NONE;
        if (mFlow != null) {
            // The sticker filter is created on first use and attached as the flow's
            // post-processor.
            if (mStickerFilter == null) {
                createStickerFilter();
                addStickerFilter();
            }

            // force suppresses the hint messages. It is used when a sticker is re-applied to a new
            // flow rather than chosen by the user, and hints also fire only for an actual change
            // of sticker.
            boolean shouldNotify = !force && !sticker.equals(mCurrentSticker);
            mCurrentSticker = sticker;

            mStickerFilter.setSticker(sticker);

            if (shouldNotify) {
                mMainHandler.removeMessages(MSG_SHOW_FACE_MESSAGE);
                mMainHandler.removeMessages(MSG_SHOW_MOUTH_MESSAGE);
                mBinding.overlay.hideFaceMessage();
                // A sticker with a face item shows its face hint after 1000 ms, unless
                // faceAvailable finds a face first.
                mShouldFaceMessage = sticker.hasFaceItem();
                if (mShouldFaceMessage) {
                    mMainHandler.sendEmptyMessageDelayed(MSG_SHOW_FACE_MESSAGE, SHOW_FACE_MESSAGE_DELAY_MS);
                }
            }
        }
    }

    private void initViews() {
        mPreviewForeground = mBinding.camera.getForeground();
        // The capture flash starts invisible. Every control that needs the camera stays disabled
        // until onPreviewStarted.
        invisibleDrawable(mPreviewForeground);
        mBinding.preview.setHolderCallback(this);
        mBinding.overlay.setActionListener(this);
        mBinding.overlay.setCameraGuideViewVisible(true);
        mBinding.shutter.setListener(this);
        mBinding.shutter.setEnabled(false);
        mBinding.shutter.setRecordingActionEnabled(false);
        mBinding.switcher.setEnabled(false);
        mBinding.guideProfile.setEnabled(false);
        mBinding.flash.setEnabled(false);
        mBinding.timer.setEnabled(false);
        mBinding.animatedShot.setOnCheckedChangeListener(this);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            final Drawable d = mBinding.animatedShot.getButtonDrawable();
            if (d != null) {
                final AnimationDrawable drawable = (AnimationDrawable) d.getCurrent();
                drawable.start();
            }
        }
        // Once either check fails, the preference is stored as false, so later starts skip the
        // codec probe and keep the toggle hidden.
        isSupportedAnimatedPhoto = (!mAppPreferences.readSupportAnimatedPhoto() || !CodecUtils.canGenerateAGif(MediaFormat.MIMETYPE_VIDEO_AVC)) ? false : true;
        if (!isSupportedAnimatedPhoto) {
            mAppPreferences.putSupportAnimatedPhoto(false);
        }
        mBinding.setCanAnimatedShot(isSupportedAnimatedPhoto);
        // Both lists start hidden. hideFragment ignores a list whose fragment has not been
        // attached yet.
        closeFilterList(false);
        closeStickerList(false);
    }

    /**
     * Wraps and mutates the image's drawable so the tint does not change other users of the same
     * drawable, then applies the selector_button_tint_state colors.
     */
    @BindingAdapter("tintList")
    public static void setTintList(View view, ColorStateList color) {
        if (view instanceof ImageView) {
            ImageView iv = (ImageView) view;
            Drawable d = iv.getDrawable();
            d = DrawableCompat.wrap(d).mutate();
            iv.setImageDrawable(d);
            ViewUtil.setTintList(view.getContext(), d, R.color.selector_button_tint_state);
        }
    }

    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mNetworkReceiver = new NetworkReceiver(this);
        // Registered in onCreate and unregistered in onDestroy, so it stays active for the whole
        // activity lifetime, paused or not.
        registerReceiver(mNetworkReceiver, filter);
    }

    private void unregisterNetworkReceiver() {
        if (mNetworkReceiver != null) {
            unregisterReceiver(mNetworkReceiver);
        }
    }

    private void checkNew() {
        // The new-filter badge shows until the filter list has been opened once. The notice badge
        // is refreshed after the app sync completes.
        mBinding.setHasNewFilter(!mAppPreferences.readFilterOpen());
        ServiceManager.syncApp()
                .subscribe(
                () -> {
                    mBinding.setHasNewNotice(mAppPreferences.readNoticeCount() > 0);
                },
                throwable -> {
                    L.e(throwable);
                    showErrorToast((Exception) throwable, false);
                });
    }

    private void initCameraAndVideoFlow() {
        // The flow is built first, because initCamera hands the video input's surface texture to
        // the camera. The null checks keep what onCreate already built from being rebuilt.
        if (mFlow == null) initVideoFlow();
        if (mCameraModule == null) initCamera();
        mOrientationEventListener.enable();
        mFaceFinder.start();
    }

    private void initCamera() {
        try {
            mCameraModule = new CameraModule();
            // The activity is passed as the action listener, so preview, prepare and capture
            // events come back to the overrides above.
            mCameraModule.init(this, mVideoInput.getSurfaceTexture(), mAppPreferences, CameraActivity.this);
        } catch (CameraException e) {
            L.e(e);
            cannotStartCamera();
            return;
        }
        final SurfaceHolder holder = mBinding.preview.getSurfaceHolder();
        // If the surface already exists, surfaceChanged may have run before the camera existed, so
        // the frame size is passed on now.
        if (holder != null) {
            final Rect rect = holder.getSurfaceFrame();
            mCameraModule.onPreviewFrameSizeChanged(rect.width(), rect.height());
        }
    }

    private void initVideoFlow() {
        mVideoInput = new VideoInput();
        mBitmapOutput = new BitmapOutput();
        // A new flow always starts with the selected filter, the video input and the bitmap
        // output, so photo capture works as soon as the flow runs.
        mFlow = FilterEngine.instance().createVideoFlow()
                .setFilter(mFilterInfoList.get(mCurrentFilter))
                .setInput(mVideoInput)
                .addOutput(mBitmapOutput);
        // The screen output is re-attached when the surface survived the last release of the flow.
        if (mScreenOutput != null) mFlow.addOutput(mScreenOutput);
        if (mStickerFilter != null) {
            mFlow.setPostProcessor(mStickerFilter);
        } else if (mCurrentSticker != Sticker.NONE) {
            changeSticker(mCurrentSticker, true);
        }
        mFlow.update();
    }

    private void restoreState(Bundle savedInstanceState) {
        // A saved bundle wins over preferences, so recreation restores the exact state and a fresh
        // start uses the last persisted choices.
        if (savedInstanceState != null) {
            restoreStateFromBundle(savedInstanceState);
        } else {
            restoreStateFromAppPreferences();
        }
    }

    private void restoreStateFromAppPreferences() {
        mCurrentFilter = mAppPreferences.readFilterSelection();
        mBinding.overlay.setCameraGuideViewVisible(mAppPreferences.readCameraGuideViewVisible());
    }

    private void restoreStateFromBundle(Bundle bundle) {
        mCurrentFilter = bundle.getInt(STATE_FILTER_SELECTION, 0);
        mBinding.overlay.setCameraGuideViewVisible(bundle.getBoolean(STATE_CAMERA_GUIDE_VIEW_VISIBLE));
    }

    private boolean closeSubFunctions() {
        boolean ret = false;
        // Returns whether the sub-menu was open. If it was, the more button rotates back to 0 and
        // the main controls fade in.
        if (mBinding.controlsSub.isShown()) {
            ret = true;
            ViewCompat.animate(mBinding.more).setDuration(mShortAnimationTime).rotation(0);
            ViewUtil.fadeCross(mBinding.controlsMain, mBinding.controlsSub, mShortAnimationTime);
        }
        return ret;
    }

    private void toggleMore() {
        // Opens the sub-menu only if closing did nothing, so a single tap on the more button
        // toggles it.
        if (!closeSubFunctions()) {
            ViewCompat.animate(mBinding.more).setDuration(mShortAnimationTime).rotation(90);
            ViewUtil.fadeCross(mBinding.controlsSub, mBinding.controlsMain, mShortAnimationTime);
            CzAnalytics.event("capture_openMenu");
        }
    }

    private void startProfile() {
        startPreviewProfileActivity(null);
        CzAnalytics.event("capture_goProfileCon");
    }

    private boolean closeOpenedLayer(boolean useAnimation) {
        // Returns true if any list or the sub-menu was closed. Back and preview taps use this to
        // decide whether they still have anything else to do.
        boolean ret = false;
        if (mFilterListFragment != null && mFilterListFragment.isVisible()) {
            closeFilterList(useAnimation);
            ret = true;
        }
        if (mStickerListFragment != null && mStickerListFragment.isVisible()) {
            closeStickerList(useAnimation);
            ret = true;
        }
        if (mBinding.controlsSub.isShown()) {
            // Closing the sub-menu also hides the landscape cue that points into it.
            hideGuidePopup(TAG_GUIDE_POPUP_LANDSCAPE);
            closeSubFunctions();
            ret = true;
        }
        return ret;
    }

    private void toggleFilterList() {
        if (mFilterListFragment != null && mFilterListFragment.isVisible()) {
            closeFilterList(true);
        } else {
            // Opening a list hides the video and animated-shot cues (mask 19) but leaves the
            // landscape cue (8&19=0).
            hideGuidePopup(TAG_GUIDE_POPUP_VIDEO | TAG_GUIDE_POPUP_ANIMATED_SHOT);
            openFilterList(true);
            CzAnalytics.event("capture_filterOpen");
        }
    }

    private void closeFilterList(boolean useAnimation) {
        closeBottomLayer(mFilterListFragment, useAnimation);
    }

    private void openFilterList(boolean useAnimation) {
        // Only one bottom list is open at a time. Opening the filter list also marks filters as
        // seen and clears their badge.
        closeStickerList(useAnimation);
        openBottomLayer(mFilterListFragment, null, useAnimation);
        mFilterListFragment.scrollToSelection(mCurrentFilter);
        mAppPreferences.putFilterOpen(true);
        mBinding.setHasNewFilter(false);
    }

    private void openBottomLayer(Fragment fragment, String tag, boolean useAnimation) {
        // Open lists collapse the shutter and give the controls a background. closeBottomLayer
        // undoes both.
        mBinding.shutter.setCollapse(true);
        mBinding.controls.setBackgroundResource(R.drawable.bg_camera_bottom);
        showFragment(fragment, tag, useAnimation);
    }

    private void closeBottomLayer(Fragment fragment, boolean useAnimation) {
        mBinding.shutter.setCollapse(false);
        mBinding.controls.setBackground(null);
        hideFragment(fragment, useAnimation);
    }

    private void toggleStickerList() {
        mBinding.setHasNewSticker(false);
        if (mStickerListFragment != null && mStickerListFragment.isVisible()) {
            closeStickerList(true);
        } else {
            hideGuidePopup(TAG_GUIDE_POPUP_VIDEO | TAG_GUIDE_POPUP_ANIMATED_SHOT);
            openStickerList(true);
            CzAnalytics.event("capture_stickerOpen");
        }
    }

    private void closeStickerList(boolean useAnimation) {
        closeBottomLayer(mStickerListFragment, useAnimation);
    }

    private void openStickerList(boolean useAnimation) {
        closeFilterList(useAnimation);
        // The sticker fragment is created lazily and added under its tag the first time, then only
        // shown afterwards. Opening it also syncs stickers without lighting the badge.
        StickerListFragment stickerListFragment = mStickerListFragment;
        if (stickerListFragment == null) {
            stickerListFragment = new StickerListFragment();
            mStickerListFragment = stickerListFragment;
        }
        openBottomLayer(stickerListFragment, FRAGMENT_TAG_LIST_STICKER, useAnimation);
        syncStickers(false);
    }

    private void showFragment(Fragment fragment, String tag, boolean useAnimation) {
        if (fragment != null) {
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction trans = fm.beginTransaction();
            if (useAnimation) trans.setCustomAnimations(R.anim.slide_in_up_self, R.anim.slide_out_down_self);
            // A fragment with no tag, such as the filter list, or one already registered under its
            // tag, is shown. Otherwise it is added to the panels container.
            // commitAllowingStateLoss lets this run after state has been saved.
            if (TextUtils.isEmpty(tag) || fm.findFragmentByTag(tag) != null) {
                trans.show(fragment).commitAllowingStateLoss();
            } else {
                trans.add(R.id.panels, fragment, tag).commitAllowingStateLoss();
            }
        }
    }

    private void hideFragment(Fragment fragment, boolean useAnimation) {
        if (fragment != null) {
            final FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            if (useAnimation) trans.setCustomAnimations(R.anim.slide_in_up_self, R.anim.slide_out_down_self);
            trans.hide(fragment).commitAllowingStateLoss();
        }
    }

    private void cannotStartCamera() {
        showToast(R.string.common_need_permission, true);
    }

    private void cannotStartGallery() {
        showToast(R.string.common_need_permission, true);
    }

    private boolean checkCameraPermission() {
        // Returns whether the permission is already held. The results of a request arrive in
        // onRequestPermissionsResult under PERMISSIONS_REQUEST_CAMERA.
        return checkPermissions2(new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
    }

    private boolean checkGalleryPermission() {
        return checkPermissions2(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_GALLERY);
    }

    private void handleCameraPermissionResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is read, because a single permission is requested. An empty result
        // array counts as a denial.
        mHasCameraPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (mHasCameraPermission) {
            initCameraAndVideoFlow();
        } else {
            cannotStartCamera();
        }
    }

    private void handleGalleryPermissionResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startGalleryActivity(REQUEST_CODE_GALLERY);
        } else {
            cannotStartGallery();
        }
    }

    private void takePicture() {
        // Only starts the photo path; it continues in onCaptureReady. The foreground flash gives
        // immediate feedback and mPictureTaking blocks repeat presses.
        if (mCameraModule != null && mResumed) {
            CzAnalytics.event("select_filter", mFilterInfoList.get(mCurrentFilter).getFilterId());
            CzAnalytics.event("use_camera_pos", mCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK ? "Back" : "Front");
            CzAnalytics.event("capture_mode", "photo");
            mPictureTaking = true;
            blankDrawable(mPreviewForeground);
            mCameraModule.takePicture();
        }
    }

    private void takeAnimatedShot() {
        if (mResumed) {
            CzAnalytics.event("select_filter", mFilterInfoList.get(mCurrentFilter).getFilterId());
            CzAnalytics.event("use_camera_pos", mCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK ? "Back" : "Front");
            CzAnalytics.event("capture_mode", "animatedPhoto");
            // Records roughly one second of video while flashing the foreground every 72 ms. On
            // completion, the flash is hidden and recording stops uncancelled, so onStopped
            // transcodes the clip.
            startRecording();
            mBlankDisposable = Observable.interval(72, TimeUnit.MILLISECONDS)
                    .take(1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((time) -> {
                        blankDrawable(mPreviewForeground);
                    }, L::e,
                            () -> {
                                invisibleDrawable(mPreviewForeground);
                                stopRecording(false);
                            });
        }
    }

    private void switchCamera() {
        // Stops rendering and drops the surface before switching. Controls come back when the new
        // camera calls onPreviewStarted.
        mFlow.stop();
        mBinding.preview.deleteSurface();

        mBinding.shutter.setEnabled(false);
        mBinding.switcher.setEnabled(false);

        try {
            mCameraModule.switchCamera();
        } catch (CameraException e) {
            L.e(e);
            cannotStartCamera();
        }
        CzAnalytics.event("capture_changeCamera", mCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK ? "Back" : "Front");
    }

    private void toggleFlash() {
        // Sends the mode the flash view currently holds to the camera and logs it.
        final String mode = mBinding.flash.getFlashMode();
        mCameraModule.changeFlash(mode);
        CzAnalytics.event("capture_flash", mode);
    }

    private void toggleTimer() {
        final int interval = mBinding.timer.getInterval();
        // Passes the interval the timer view currently holds to the camera module. capture later
        // reads the same view directly.
        mCameraModule.setTimer(interval);
        CzAnalytics.event("capture_timer", String.valueOf(interval));
    }

    private void toggleGuideView() {
        // Stores the inverse of the current visibility before toggling, so the preference matches
        // the state after the toggle.
        mAppPreferences.putCameraGuideViewVisible(!mBinding.overlay.getCameraGuideViewVisible());
        mBinding.overlay.toggleCameraGuideView();
    }

    private void loadFilterList() {
        L.d("activity:initFilter");
        // Filter definitions come from filters/filterspec.json in the app assets. The list order
        // defines the indices used everywhere else.
        final String json = Utils.readTextFileFromAssets(getApplicationContext(),
                "filters" + File.separator + "filterspec.json");
        mFilterInfoList  = JSONFilterInfoLoader.loadFilterList(json);
    }

    private void changeFilter(int index, boolean updateSelection) {
        L.d("activity:changeFilter - %d", index);
        // The filter name is shown on the overlay on each change, whether it came from a fling or
        // from a list tap.
        mBinding.overlay.showFilterMessage(mFilterListFragment.getFilterName(index));
        mCurrentFilter = (mCurrentFilter >= 0 && mCurrentFilter <= mFilterInfoList.size()) ? index : 0;
        if (updateSelection) mFilterListFragment.setSelection(mCurrentFilter);
        // The flow is stopped, switched to the new filter, updated and run again, so the change
        // takes effect on the running preview.
        if (mFlow != null) {
            mFlow.stop();
            mFlow.setFilter(mFilterInfoList.get(mCurrentFilter)).update();
            mFlow.run();
        }
        mAppPreferences.putFilterSelection(index);
        // The new-filter badge is cleared once no unseen filters remain.
        if (MainApplication.getInstance().getAppPreferences().readNewFilters().isEmpty()) {
            mAppPreferences.putFilterOpen(true);
            mBinding.setHasNewFilter(false);
        }
    }

    private void createStickerFilter() {
        // The filter is built inside FilterEngine.execute, which supplies the engine context that
        // initialize needs. The caller blocks on the ConditionVariable for up to 3000 ms and logs
        // an error on timeout.
        final ConditionVariable lock = new ConditionVariable();
        FilterEngine.instance().execute(context -> {
            mStickerFilter = new StickerFilter();
            mStickerFilter.initialize(context);
            lock.open();
        });
        if (!lock.block(3000)) {
            L.e("sticker filter creation error");
        }
    }

    private void addStickerFilter() {
        // The sticker filter is installed as the flow's post-processor, and update applies the
        // change.
        mFlow.setPostProcessor(mStickerFilter).update();
    }

    @SuppressWarnings("unused")
    private void removeStickerFilter() {
        mFlow.setPostProcessor(null).update();
    }

    private void releaseCamera() {
        // Nulling the field lets initCameraAndVideoFlow build a fresh module on the next resume.
        if (mCameraModule != null) {
            mCameraModule.release();
            mCameraModule = null;
        }
    }

    private void releaseVideoFlow() {
        // Fields are nulled first so no other code reaches these objects. Their release is queued
        // through FilterEngine.execute, which runs it with the engine context.
        final StickerFilter releasedFilter = mStickerFilter;
        mStickerFilter = null;

        final VideoInput releasedInput = mVideoInput;
        mVideoInput = null;

        final BitmapOutput releasedOutput = mBitmapOutput;
        mBitmapOutput = null;

        if (mFlow != null) {
            mFlow.release();
            mFlow = null;
        }

        FilterEngine.instance().execute(context -> {
            if (releasedFilter != null) releasedFilter.release();
            if (releasedInput != null) releasedInput.release();
            if (releasedOutput != null) releasedOutput.release();
        });
    }

    private void prepareMediaActionSound() {
        mActionSound = new MediaActionSound();
        // The shutter sound is loaded ahead of time so the first capture does not wait on loading.
        mActionSound.load(MediaActionSound.SHUTTER_CLICK);
    }

    private void playMediaActionSound(int sound) {
        // Plays only the shutter and stop-recording sounds, only in normal snap mode, and only
        // when the notification stream volume is not zero.
        if (sound == MediaActionSound.SHUTTER_CLICK || sound == MediaActionSound.STOP_VIDEO_RECORDING) {
            if (mAppPreferences.readSnapMode() == AppPreferences.SNAP_MODE_NORMAL) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                if (volume != 0) {
                    mActionSound.play(sound);
                }
            }
        }
    }

    private void handleCapturePictureError() {
        // Restores the controls, restarts the camera preview and flow, and clears mPictureTaking
        // so the shutter works again.
        showToast(R.string.common_error);
        setupViewForCapture(true);
        if (mCameraModule != null) mCameraModule.restartPreview();
        if (mFlow != null) mFlow.run();
        mPictureTaking = false;
    }

    private void capturePicture(long time, Location location) {
        L.d("CameraActivity:capturePicture");
        playMediaActionSound(MediaActionSound.SHUTTER_CLICK);

        final String filename = mFileNameGenerator.generate() + ".jpg";
        // A null directory means it could not be created, so the capture fails before the flow is
        // stopped.
        final String dir = checkPermissionAndGetOutputDirPath();
        if (dir == null) {
            handleCapturePictureError();
            return;
        }
        // The orientation is copied now, because the bitmap callback runs later and the device may
        // have turned by then.
        final int deviceOrientation = mDeviceOrientation;
        // Stopping the flow freezes the preview on the captured frame until the save ends or an
        // error restarts it.
        mFlow.stop();

        mBitmapOutput.capture(bitmap -> {
            if (bitmap == null) {
                handleCapturePictureError();
            } else {
                savePicture(bitmap, dir + File.separator + filename, time, location, deviceOrientation);
            }
        });
    }

    /**
     * On success, the controls come back and the bridge opens only if the activity is resumed. On
     * failure, the bitmap is recycled and any partial file is deleted before preview resumes.
     */
    private void savePicture(final Bitmap bitmap, final String outputPath, final long time, final Location location, final int deviceOrientation) {
        final boolean updateMediaStore = canSaveToGallery();
        // A new saver is made for each capture, with the capture time, location and orientation.
        // updateMediaStore follows permission and the auto-save setting.
        mBitmapSaver = new CameraPictureSaver(outputPath, time, location, deviceOrientation, updateMediaStore,
                new CameraPictureSaver.SaveCallback() {
                    @Override
                    public void onSaved(final String path) {
                        setupViewForCapture(true);
                        mPictureTaking = false;
                        if (mResumed) {
                            L.d("CameraActivity:savePicture - onSaved:%s", path);

                            // The guide rectangle is computed against the current surface size
                            // with the orientation captured at shutter time.
                            final RectF guideViewRect =
                                    mBinding.overlay.getCameraGuideViewRect(mBinding.preview.getSurfaceWidth(), mBinding.preview.getSurfaceHeight(), deviceOrientation);
                            final MediaInfo mediaInfo = MediaInfo.create(MediaInfo.Type.IMAGE, path, guideViewRect);

                            mediaInfo.setStickerName(mCurrentSticker.getName());
                            mediaInfo.setFilterId(mFilterInfoList.get(mCurrentFilter).getFilterId());

                            startBridgeActivity(mediaInfo,
                                    mDeviceOrientation, mBinding.overlay.isCameraGuideVisible());
                        }
                    }

                    @Override
                    public void onFailed() {
                        L.d("CameraActivity:savePicture - onFailed");
                        if (!bitmap.isRecycled()) bitmap.recycle();
                        final File file = new File(outputPath);
                        if (file.exists()) file.delete();
                        handleCapturePictureError();
                    }
                });
        mBitmapSaver.execute(bitmap);
    }

    private void setupViewForCapture(boolean enabled) {
        // The shutter itself stays enabled; only its recording action is switched. The other
        // controls that could disturb a capture follow the flag.
        mBinding.album.setEnabled(enabled);
        mBinding.switcher.setEnabled(enabled);
        mBinding.guideProfile.setEnabled(enabled);
        mBinding.more.setEnabled(enabled);
        mBinding.sticker.setEnabled(enabled);
        mBinding.filter.setEnabled(enabled);
        mBinding.shutter.setRecordingActionEnabled(enabled);
    }

    private boolean canSaveToGallery() {
        // Gallery saving needs both storage permission and the auto-save preference.
        return hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                mAppPreferences.readAutoSave();
    }

    private String checkPermissionAndGetOutputDirPath() {
        boolean hasPermission = hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean isAutoSave = mAppPreferences.readAutoSave();

        L.d("checkPermissionAndGetOutputDirPath - has permission:%b, autosave:%b",
                hasPermission, isAutoSave);

        String root;
        // With permission and auto-save, files go to the public media directory. Otherwise they go
        // to the app cache directory, which needs no permission.
        if (hasPermission && isAutoSave) {
            root = MainApplication.getInstance().getExternalStoragePublicCheezDirectory();
        } else {
            root = getApplicationContext().getCacheDir().toString();
        }

        File rootFile = new File(root);
        if (!rootFile.exists()) {
            boolean success = rootFile.mkdirs();
            // Returns null if the directory is missing and cannot be created. Callers treat that
            // as a capture error.
            if (!success) {
                return null;
            }
        }

        // Auto-save is switched off when permission is missing, so the setting does not claim
        // saves that cannot happen.
        if (!hasPermission && isAutoSave) {
            mAppPreferences.putAutoSave(false);
        }

        return root;
    }

    private void saveGalleryAndMoveToBridge(String path, int width, int height, int deviceOrientation) {
        if (canSaveToGallery()) {
            addVideoToMediaStore(path, width, height, mCameraModule != null ? mCameraModule.getLocation() : null);
        }

        // The guide rectangle is measured in the video's upright frame. At 90 or 270 degrees, a
        // 1280x720 clip is measured as 720x1280.
        RectF f = (deviceOrientation % 180 == 0) ?
                mBinding.overlay.getCameraGuideViewRect(width, height, deviceOrientation) :
                mBinding.overlay.getCameraGuideViewRect(height, width, deviceOrientation);

        MediaInfo mediaInfo = MediaInfo.create(MediaInfo.Type.VIDEO, path, f);
        mediaInfo.setStickerName(mCurrentSticker.getName());
        mediaInfo.setFilterId(mFilterInfoList.get(mCurrentFilter).getFilterId());

        // The media is saved even when the activity is paused, but the bridge opens only while it
        // is resumed.
        if (mResumed) startBridgeActivity(mediaInfo, deviceOrientation, mBinding.overlay.isCameraGuideVisible());
    }

    private void startRecording() {
        L.d("CameraActivity:startRecording");
        // A recorder that is already running blocks a second one. A missing screen output blocks
        // recording too, because the encoder size is derived from it.
        if (mMediaRecorder != null) {
            L.w("MediaRecoder already started.");
            return;
        }

        if (mScreenOutput == null) {
            L.w("Screen output is not ready.");
            return;
        }

        final String filename = mFileNameGenerator.generate() + ".mp4";
        final String dir = checkPermissionAndGetOutputDirPath();

        if (dir == null) {
            showToast(R.string.common_error);
            // Posted so the long press ends after the current touch handling. This keeps the
            // shutter from staying in recording mode.
            mBinding.shutter.post(() -> {
                mBinding.shutter.cancelLongPress();
            });
            return;
        }

        final String outputPath = dir + File.separator + filename;

        mBinding.setImmersiveMode(true);
        mBinding.shutter.setProgress(0F);

        final int[] encoderSize = new int[2];
        // The encoder size follows the device orientation. When the device is turned 90 or 270
        // degrees, the screen width and height are swapped before selection.
        if (mDeviceOrientation % 180 == 0) {
            CameraSizeSelector.selectEncoderSize(mScreenOutput.getWidth(), mScreenOutput.getHeight(), encoderSize);
        } else {
            CameraSizeSelector.selectEncoderSize(mScreenOutput.getHeight(), mScreenOutput.getWidth(), encoderSize);
        }

        // Audio is recorded only when the preference asks for it and the microphone permission is
        // held.
        boolean recordAudio = mAppPreferences.readRecordAudio() && hasPermission(Manifest.permission.RECORD_AUDIO);
        L.d("CameraActivity:startRecording - record audio?:%b, encoder size:%dx%d, rotation:%d",
                recordAudio, encoderSize[0], encoderSize[1], mDeviceOrientation);

        try {
            L.d("CameraActivity:startRecording - new mediaRecorder");
            mMediaRecorder = new MediaRecorder(outputPath,
                    encoderSize[0], encoderSize[1], mDeviceOrientation,
                    recordAudio, getMainLooper(), mMediaRecorderListener);
            L.d("CameraActivity:startRecording - prepare media recorder");
            mMediaRecorder.prepare();
        } catch (Exception e) {
            L.e(e);
            showToast(R.string.common_error);
            mBinding.setImmersiveMode(false);
            mBinding.shutter.post(() -> {
                mBinding.shutter.cancelLongPress();
            });
            mMediaRecorder = null;
            return;
        }

        L.d("CameraActivity:startRecording - prepare surface output");
        mEncoderOutput = new SurfaceOutput(mMediaRecorder.getSurface());
        mEncoderOutput.setSize(encoderSize[0], encoderSize[1]);
        mEncoderOutput.setScaleType(mScreenOutput.getScaleType());
        // The encoder output counter-rotates frames by the device orientation, so a device at 90
        // degrees gets a rotation of 270.
        mEncoderOutput.setRotation(360 - mDeviceOrientation);
        mEncoderOutput.setListener(() -> {
            // Each frame drawn to the encoder surface is reported to the recorder. Its progress
            // callbacks then drive updateRecordingProgress.
            mMediaRecorder.videoFrameAvailable();
        });

        // While recording, the encoder output replaces the bitmap output. stopRecording swaps them
        // back.
        mFlow.stop();
        mFlow.addOutput(mEncoderOutput);
        mFlow.removeOutput(mBitmapOutput);
        mFlow.update();
        mFlow.run();

        L.d("CameraActivity:startRecording - start recording");
        mMediaRecorder.startRecording();
        // Resetting the start time to 0 makes the first progress timestamp the base for elapsed
        // time.
        mRecordingStartTime = 0L;
        mRecordingElapsed = 0L;
        mVideoRecordingStarted = true;
    }

    private void stopRecording(boolean isCancelled) {
        L.d("CameraActivity:stopRecording - cancelled:%b", isCancelled);
        // Also ends the animated-shot flash timer, so a cancel during an animated shot stops it
        // too.
        if (mBlankDisposable != null) {
            mBlankDisposable.dispose();
            mBlankDisposable = null;
        }
        if (mMediaRecorder != null) {
            mVideoRecordingStarted = false;
            mFlow.stop();
            try {
                if (isCancelled) {
                    mMediaRecorder.cancelRecording();
                } else {
                    mMediaRecorder.stopRecording();
                }
            } catch (Exception e) {
                L.e(e);
                // A failure while stopping is handled as a cancel, which makes the flow restart
                // below.
                isCancelled = true;
            }

            mFlow.removeOutput(mEncoderOutput);
            mFlow.addOutput(mBitmapOutput);
            mFlow.update();

            // The encoder surface output is released on the engine context, after it has left the
            // flow.
            FilterEngine.instance().execute(context -> {
                mEncoderOutput.release();
            });

            mBinding.setImmersiveMode(false);
            setupViewForCapture(true);

            mBinding.shutter.cancelLongPress();

            // After a successful stop the flow stays stopped here. After a cancel it runs again,
            // but only while the activity is resumed.
            if (isCancelled && mResumed) {
                mFlow.run();
            }

            mMediaRecorder = null;
        }
    }

    private void addVideoToMediaStore(String outputPath, int width, int height, Location location) {
        String name = "";
        // The display name is the part after the last slash, or empty when there is no slash.
        int idx = outputPath.lastIndexOf('/');
        if (idx >= 0) name = outputPath.substring(idx + 1);

        File file = new File(outputPath);
        double latitude = 0;
        double longitude = 0;
        // Latitude and longitude stay 0 when no location is known.
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        AppStorage.addVideo(
                getApplicationContext().getContentResolver(),
                outputPath, (int) file.length(),
                name, "video/mp4",
                new Date().getTime(), width, height, latitude, longitude);
    }

    private void updateRecordingProgress(long timestamp) {
        // The first positive timestamp becomes the start time. A timestamp of 0 neither sets the
        // start nor updates progress.
        if (mRecordingStartTime == 0 && timestamp > 0) {
            mRecordingStartTime = timestamp;
        }

        if (timestamp < 0) {
            // A negative timestamp means the user released the shutter. The recording is cancelled
            // when elapsed time is below the minimum and finished otherwise.
            stopRecording(mRecordingElapsed < C.VIDEO_RECORDING_MIN_USEC);
        } else if (timestamp > 0) {
            mRecordingElapsed = timestamp - mRecordingStartTime;
            // Reaching the maximum stops and keeps the recording. Below it, progress is a
            // percentage: half the maximum elapsed gives 50.
            if (mRecordingElapsed >= C.VIDEO_RECORDING_MAX_USEC) {
                stopRecording(false);
            } else {
                float p = mRecordingElapsed / (float) C.VIDEO_RECORDING_MAX_USEC * 100;
                mBinding.shutter.setProgress(p);
            }
        }
    }

    private static void blankDrawable(Drawable target) {
        // Fades the drawable from fully opaque (0xFF) to transparent over 24 ms, as a shutter
        // flash.
        ObjectAnimator animator = ObjectAnimator.ofInt(target, "alpha", new int[]{0xFF, 0});
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(24).start();
    }

    private static Observable<Integer> intervalCountObservable(int count) {
        // Example for count 3: ticks 0 to 3 arrive one second apart, 3 is filtered out, and the
        // values 3, 2, 1 are emitted, with completion at the fourth tick about 3 seconds in.
        return Observable.interval(0, SHOW_TIMER_DELAY_SEC, TimeUnit.SECONDS)
                .take(count + 1)
                .filter(t -> t < count)
                .map((t) -> (int)(count - t));
    }

    private Disposable timingShutter(int count) {
        // Recording is disabled while the countdown runs. Completion triggers capture(0),
        // re-enables recording and clears mTimingDisposable, so isInTimer turns false.
        mBinding.shutter.setRecordingActionEnabled(false);
        return intervalCountObservable(count)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(time -> {
                                    mBinding.overlay.showTimerMessage(time);
                                },
                        L::e,
                        () -> {
                            capture(0);
                            mBinding.shutter.setRecordingActionEnabled(true);
                            mTimingDisposable = null;
                        });
    }

    private static void invisibleDrawable(Drawable drawable) {
        // Both the alpha and the visibility are cleared, so the drawable is hidden whether or not
        // an animation has left its alpha changed.
        drawable.setAlpha(0);
        drawable.setVisible(false, false);
    }

    private void syncStickers(boolean showNotify) {
        if (!isSyncingSticker) {
            isSyncingSticker = true;
            new StickerManager().syncItems()
                    .subscribe(
                            syncResult -> {
                                // The badge is lit only when showNotify was asked for and the sync
                                // reported new items.
                                onStickerSynced(showNotify && syncResult);
                            },
                            e -> {
                                L.e(e);
                                isSyncingSticker = false;
                            },
                            () -> {
                                isSyncingSticker = false;
                            });
        }
    }

    /**
     * Runs the delayed face and mouth hints on the main thread, where the overlay views can be
     * changed safely.
     */
    private class MainHandler extends Handler {
        public MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_FACE_MESSAGE:
                    mBinding.overlay.showFaceMessage(R.string.face_splash_message_face);
                    break;
                case MSG_SHOW_MOUTH_MESSAGE:
                    mBinding.overlay.showFaceMessage(R.string.face_splash_message_mouth);
                    break;
                default:
                    break;
            }
        }
    }

    private class MainOrientationEventListener extends OrientationEventListener {
        public MainOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                // Unknown orientation is ignored. Otherwise the angle is rounded with the previous
                // value taken into account and pushed to the camera module.
                mDeviceOrientation = CameraUtil.roundOrientation(orientation, mDeviceOrientation);
                if (mCameraModule != null) mCameraModule.setDeviceOrientation(mDeviceOrientation);
            }
        }
    }

    private MediaRecorderListener mMediaRecorderListener = new MediaRecorderListener() {
        @Override
        public void onStarted() {
            L.d("MediaRecorderListener:onStarted");
        }

        @Override
        public void onProgress(long pts) {
            // Progress is applied only while a recording counts as started, so a late callback
            // after stopRecording has no effect.
            if (mVideoRecordingStarted) {
                updateRecordingProgress(pts);
            }
        }

        @Override
        public void onStopped(String path, final int width, final int height, final int deviceOrientation, boolean recordAudio) {
            L.d("MediaRecorderListener:onStopped - %s, %dx%d, %d, %b", path, width, height, deviceOrientation, recordAudio);
            // For an animated shot, the recorded clip is transcoded to a new file and the source
            // is deleted either way. A codec capability failure turns animated shots off for good.
            if (mBinding.animatedShot.isChecked()) {
                final String name = mFileNameGenerator.generate() + ".mp4";
                final String dir = checkPermissionAndGetOutputDirPath();
                if (dir == null) {
                    L.e("Can't find output directory.");
                } else {
                    final String outputPath = dir + File.separator + name;
                    WaitingDialog.showWaitingDialog(CameraActivity.this);
                    new AgifTranscodingTask(path, outputPath, new AgifTranscodingTask.Callback() {
                        @Override
                        public void onSuccess() {
                            WaitingDialog.cancelWaitingDialog();
                            new File(path).delete();
                            saveGalleryAndMoveToBridge(outputPath, width, height, deviceOrientation);
                        }

                        @Override
                        public void onFail(int reason) {
                            WaitingDialog.cancelWaitingDialog();
                            new File(path).delete();
                            // On failure the preview flow restarts here, because a successful
                            // stopRecording left it stopped.
                            if (mResumed) mFlow.run();
                            if (reason == AgifTranscodingTask.PROCESS_FAIL_CODEC_CAPABILITY) {
                                showToast(R.string.camera_warning_not_supported_animated_shot);
                                mAppPreferences.putSupportAnimatedPhoto(false);
                                mBinding.animatedShot.setChecked(false);
                                mBinding.setCanAnimatedShot(false);
                            } else {
                                showToast(R.string.common_error);
                            }
                        }
                    }).execute();
                }
            } else {
                // A plain video goes straight to the media store and the bridge.
                saveGalleryAndMoveToBridge(path, width, height, deviceOrientation);
            }
        }

        @Override
        public void onCancelled(String path) {
            File f = new File(path);
            L.d("MediaRecorderListener:onCancelled - %s, file exist:%b", path, f.exists());
            // A cancelled recording deletes its partial file if one exists.
            if (f.exists()) {
                f.delete();
            }
        }
    };
}
