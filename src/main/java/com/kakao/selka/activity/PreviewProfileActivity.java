/*
 * Previews picked media as the talk profile picture with a selectable animated con on top, and
 * applies both to the account. Setup runs onCreate → initialize → initializeData, which restores
 * the con selection and the media, preferring saved state over the intent. onResume loads the con
 * categories from Realm, feeds them to both con lists and starts a sync; taps go through
 * selectCon, which may download resources first. Confirming starts two independent chains, the con
 * apply and the save → upload → apply profile, and each sets its finished flag. completeApply acts
 * only when both flags are set.
 */
package com.kakao.selka.activity;

import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.JsonObject;
import com.kakao.selka.MainApplication;
import com.kakao.selka.R;
import com.kakao.selka.api.CzCallback;
import com.kakao.selka.api.CzServerException;
import com.kakao.selka.api.RequestListener;
import com.kakao.selka.api.model.TalkProfile;
import com.kakao.selka.bridge.ProfileList;
import com.kakao.selka.camera.sticker.model.StickerListItem;
import com.kakao.selka.common.AppPreferences;
import com.kakao.selka.common.CzAnalytics;
import com.kakao.selka.common.MediaInfo;
import com.kakao.selka.common.widget.GuidePopup;
import com.kakao.selka.databinding.ActivityPreviewProfileBinding;
import com.kakao.selka.event.EventModel;
import com.kakao.selka.manager.UserManager;
import com.kakao.selka.mediasaver.FixedFileNameGenerator;
import com.kakao.selka.mediasaver.MediaSaverTask;
import com.kakao.selka.preview.ConFullListDialogFragment;
import com.kakao.selka.preview.ConListFragment;
import com.kakao.selka.preview.ProfileCon.ProfileCon;
import com.kakao.selka.preview.ProfileCon.ProfileConCategory;
import com.kakao.selka.preview.ProfileCon.ProfileConManager;
import com.kakao.selka.util.EventHelper;
import com.kakao.selka.util.L;
import com.kakao.selka.util.Util;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Uses the inline con list fragment and the full-list dialog, and selection is mirrored into both
 * so they always show the same con.
 */
public class PreviewProfileActivity extends PreviewBaseActivity implements ConListFragment.OnConListListener,
        ConFullListDialogFragment.OnConFullListListener {
    /**
     * Fragment tag for the full con list dialog; showConList checks isAdded before showing it, so
     * the dialog is not stacked twice.
     */
    public static final String TAG_CON_FULLLIST = "tag con fulllist";

    public static final String EXTRA_MEDIA_INFO = "extra media info";
    /**
     * Keys for onSaveInstanceState. They are read back in initializeMediaInfo and
     * getSavedProfileCon when the activity is recreated.
     */
    private static final String STATE_MEDIA_INFO = "state media info";
    private static final String STATE_SELECTED_CON = "state selected con";

    /**
     * Matched in onActivityResult to pick up the edited media from EditActivity.
     */
    private static final int EDIT_REQUEST_CODE = 100;

    protected ActivityPreviewProfileBinding mBinding;

    /**
     * Set when a sync starts and cleared on its error or completion, so syncConList never runs two
     * syncs at once.
     */
    private boolean mIsSyncingCon;

    private ConListFragment mConList;
    private ConFullListDialogFragment mConFullList;
    private ProfileConManager mConManager;
    private GuidePopup mPopup;

    /**
     * Event ids whose mission popup has been shown; it lives only in memory, so a new activity
     * instance shows each popup again.
     */
    private List<Integer> mShowedMissionPopup;
    private Realm mRealm;
    private RealmResults<ProfileConCategory> mCategoryList;
    private MediaInfo mMediaInfo;

    /**
     * LOGIN means logged out; APPLY and APPLY_ON are the logged-in states, and setConfiemStatusOn
     * moves only between those two.
     */
    public enum ConfirmStatus {
        APPLY, APPLY_ON, LOGIN
    }

    private FixedFileNameGenerator mFileNameGenerator;
    /**
     * Finished and error flags of the two apply chains; completeApply reads all four to decide
     * whether to finish or just close the waiting dialog.
     */
    protected boolean mFinishedApplyCon = false;
	protected boolean mFinishedApplyProfile = false;
	protected boolean mConApplyHasError = false;
	protected boolean mProfileApplyHasError = false;

	/**
	 * Cache directory path where saveProfile writes the fixed-name file before it is uploaded.
	 */
	private String mTalkProfileCacheRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The binding must exist before initialize, which reads views and sets the listener on it.
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_preview_profile);

        initialize();
        initializeData(savedInstanceState);

    }

	@Override
    protected void initialize() {
		super.initialize();

		File cacheRoot = MainApplication.getInstance().getCacheDir();
		mTalkProfileCacheRoot = cacheRoot.getPath();
		mFileNameGenerator = new FixedFileNameGenerator("cheez_profile");

        mBinding.setListener(this);
        mBinding.previewFrontProfilecon.setMinLoopCount(Integer.MAX_VALUE);
        mBinding.previewBackgroundProfilecon.setMinLoopCount(Integer.MAX_VALUE);

        // Opened here and closed in onDestroy; selectCon checks isClosed before querying so late
        // callbacks do not touch a closed Realm.
        mRealm = Realm.getDefaultInstance();
        mConList = (ConListFragment)getSupportFragmentManager().findFragmentById(R.id.preview_con_list);
        mConFullList = new ConFullListDialogFragment();

        mConManager = new ProfileConManager();
        mShowedMissionPopup = new ArrayList<>();

		// Confirm button shows "apply" when logged in, otherwise "login"
		if (UserManager.isLoginned()) {
			mBinding.setConfirmStatus(ConfirmStatus.APPLY);
		} else {
            mBinding.setConfirmStatus(ConfirmStatus.LOGIN);
		}

	}

	@Override
	protected void initializeData(Bundle savedInstanceState) {
		// With no saved state the code is "" and forceSelect is false, so nothing is selected
		// until the talk profile arrives in getUsersTalkSuccess.
		selectCon(getSavedProfileCon(savedInstanceState), false, false);
		initializeMediaInfo(savedInstanceState);

		super.initializeData(savedInstanceState);
    }

	private void initializeMediaInfo(Bundle savedInstanceState) {
		// Restore from saved state first
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_MEDIA_INFO)) {
			mMediaInfo = savedInstanceState.getParcelable(STATE_MEDIA_INFO);
		}

		// Fall back to the media info passed in the intent
		Intent intent = getIntent();
		if (mMediaInfo == null && intent.hasExtra(EXTRA_MEDIA_INFO)) {
			mMediaInfo = intent.getParcelableExtra(EXTRA_MEDIA_INFO);
		}

		// A media that fails isValid shows a toast and finishes the activity instead of being
		// bound.
		if (mMediaInfo != null && !mMediaInfo.isValid()) {
			invalidMedia();
		}

		if (mMediaInfo != null) {
			mBinding.previewProfileContent.setMediaInfo(mMediaInfo);
		}
	}

	/**
	 * Returns "" when there is no bundle or the key is absent, never null from this method itself.
	 */
	private String getSavedProfileCon(Bundle savedInstanceState) {
        String selectedCon = "";

        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_SELECTED_CON)) {
            selectedCon = savedInstanceState.getString(STATE_SELECTED_CON);
        }

        return selectedCon;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain, but showNoti reads a preference flag and shows the guide at
        // most once.
        if (hasFocus) {
            showNoti();
        }
    }

    /**
     * Shows the profile con guide popup once.
     */
    private void showNoti() {
        AppPreferences preferences = MainApplication.getInstance().getAppPreferences();

        if (!preferences.readShowPreviewConNoti()) {
            if (mPopup == null) {
                mPopup = new GuidePopup(this);
            }

            mPopup.show(R.string.preview_noti_con, mBinding.previewGuidePosition, 55);
            // The flag is written right after showing, so later focus changes and launches skip
            // the popup.
            preferences.putShowPreviewConNoti(true);
        }
    }

    @Override
    protected void getUsersTalkSuccess(TalkProfile talkProfile) {
        setStatusMessage(mBinding.previewStatusMessageBox, mBinding.previewStatusMessage, talkProfile.getStatusMessage());
        setBackgroundImage(mBinding.previewBg, talkProfile.getBackgroundImageUrl());

        // Without a selected media, show the current talk profile image
        if (mMediaInfo == null) {
            setProfileImage(mBinding.previewProfileContent, talkProfile.getProfileImageUrl());
        }
        
        // mConList is guarded here because the talk profile callback may arrive when the fragment
        // lookup returned nothing.
        String selectedCon = mConList == null ? "" : mConList.getSelectedCon();

        // No con selected yet: select the one currently set on the talk profile
        if (TextUtils.isEmpty(selectedCon)) {
            // Passing forceSelect false means a con code not found in Realm leaves the selection
            // empty rather than forcing NONE.
            selectCon(talkProfile.getProfilCon(), false, false);
        }
        // Selected con differs from the talk profile: enable apply
        else if (!TextUtils.equals(selectedCon, talkProfile.getProfilCon())) {
            // The user already picked a different con than the account has, so the confirm button
            // is switched on.
            setConfiemStatusOn(true);
        }
    }

    @Override
    protected void getUsersTalkFail(Exception e) {
        // On failure the status message and background are cleared; the profile image is cleared
        // only when no picked media replaces it.
        setStatusMessage(mBinding.previewStatusMessageBox, mBinding.previewStatusMessage, "");
        setBackgroundImage(mBinding.previewBg, null);

		if (mMediaInfo == null) {
			setProfileImage(mBinding.previewProfileContent, null);
		}
    }

    @Override
    protected void onResume() {
        super.onResume();
        CzAnalytics.screen("Profile");

        // Validity is checked again on every resume, not only at creation, and an invalid media
        // ends the activity.
        if (mMediaInfo != null && !mMediaInfo.isValid()) {
            invalidMedia();
        } else {
            mBinding.previewProfileContent.videoStart(false);

            // The query runs once and is repeated only when the results became invalid. This keeps
            // one change listener per results object.
            if (mCategoryList == null || !mCategoryList.isValid()) {
                mCategoryList = mRealm.where(ProfileConCategory.class).findAllSorted("order");
                mConList.setCategoryList(mCategoryList);
                mConFullList.setCategoryList(mCategoryList);

                // After Realm data changes, both lists refresh and the current code is selected
                // again with forceSelect true. A con that disappeared therefore falls back to
                // NONE.
                mCategoryList.addChangeListener(element -> {
                    mConList.dataChanged();
                    mConFullList.dataChanged();

                    String selectedCon = mConList.getSelectedCon();
                    if (!TextUtils.isEmpty(selectedCon)) {
                        selectCon(mConList.getSelectedCon(), false, true);
                    }
                });
            }
            syncConList();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBinding.previewProfileContent.videoStop();

        if (mPopup != null && mPopup.isShowing()) {
            mPopup.hide();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pending manager work is cancelled before the Realm is closed.
        mConManager.cancelAll();

        mRealm.close();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(STATE_MEDIA_INFO, mMediaInfo);
        // Only the con code is saved. On recreation selectCon looks the ProfileCon up again in
        // Realm by that code.
        outState.putString(STATE_SELECTED_CON, mConList.getSelectedCon());
        super.onSaveInstanceState(outState);
    }

    private void invalidMedia() {
        showToast(R.string.invalid_media);
        finish();
    }

    @Override
    public void onNetworkConnected() {
        super.onNetworkConnected();
        syncConList();
    }

    /**
     * Example: APPLY with on=true becomes APPLY_ON, APPLY_ON with on=false becomes APPLY, and
     * LOGIN is never changed here; a null status counts as APPLY when turning on.
     */
    public void setConfiemStatusOn(boolean on) {
        ConfirmStatus confirmStatus = mBinding.getConfirmStatus();
        if (!ConfirmStatus.LOGIN.equals(confirmStatus)) {
            if (on && (confirmStatus == null || ConfirmStatus.APPLY.equals(confirmStatus))) {
                mBinding.setConfirmStatus(ConfirmStatus.APPLY_ON);
            } else if (!on && ConfirmStatus.APPLY_ON.equals(confirmStatus)) {
                mBinding.setConfirmStatus(ConfirmStatus.APPLY);
            }
        }
    }

    public void syncConList() {
        // Skips when there is no network (that check also shows a toast), when a sync is running,
        // or when there is no manager.
        if (MainApplication.getInstance().isAvailableNetworkWithToast() &&
                !mIsSyncingCon && mConManager != null) {

            L.d("sync start");
            mIsSyncingCon = true;
            // The flag is cleared in the error and completion handlers. Each result only logs, so
            // the guard holds until the stream ends.
            mConManager.syncItems()
                    .subscribe((result) -> {
                        L.d("sync end");
                    }, (e) -> {
                        L.e(e);
                        mIsSyncingCon = false;
                    }, () -> {
                        mIsSyncingCon = false;
                    });
        }
    }

    @Override
    public void onConClick(ProfileCon con) {
        // Cons that are not completed go through the event handling, which may show a lock image
        // or message dialog.
        if (!con.isCompleted()) {
            selectedEventItem(con);
        }

        setConfiemStatusOn(true);
        selectCon(con, false);
    }

    @Override
    public void onConClick(ProfileConCategory category, ProfileCon con) {
        if (!con.isCompleted()) {
            selectedEventItem(con);
        }

        setConfiemStatusOn(true);
        selectCategory(category);
        // The full-list click also moves the inline list to the category and centres the con
        // there.
        selectCon(con, true);
    }

    @Override
    public void onCategoryClick(ProfileConCategory category) {
        selectCategory(category);
    }

    private void selectCategory(ProfileConCategory category) {
        mConList.selectCategory(category);
    }

    /**
     * Selects the con with the given code; falls back to NONE only when forceSelect is set.
     */
    private void selectCon(String code, boolean scrollToCenter, boolean forceSelect) {
        // "none" maps to ProfileCon.NONE without a query; any other code is looked up by its code
        // field, and a closed Realm leaves con null.
        ProfileCon con = null;
        if (mRealm != null && !mRealm.isClosed()) {
            if (TextUtils.equals(code, "none")) {
                con = ProfileCon.NONE;
            } else {
                con = mRealm.where(ProfileCon.class).equalTo("code", code).findFirst();
            }
        }

        if (con != null) {
            selectCon(con, scrollToCenter);
        } else if (forceSelect) {
            selectCon(ProfileCon.NONE, scrollToCenter);
        }
    }

    /**
     * Selects the con, downloading its resources first if needed.
     */
    private void selectCon(ProfileCon con, boolean scrollToCenter) {

        // Null is treated as NONE so the rest can call methods on con freely.
        con = (con == null) ? ProfileCon.NONE : con;

        // A con that is neither NONE nor has a resource is ignored entirely: no list selection, no
        // analytics, no preview change.
        if (con.isNone() || con.hasResource()) {
            String selectedCon = con.getCode();
            mConList.selectCon(con, scrollToCenter);
            mConFullList.selectCon(con);

            // An empty code is reported as "none" in analytics.
            CzAnalytics.event("select_profilecon", TextUtils.isEmpty(selectedCon) ? "none" : selectedCon);
            L.d("previewProfileActivity selectCon %s %s %s", con.isDownloaded(), con.isValidFile(), con);

            // The preview is shown right away only for NONE or a downloaded file that passes
            // isValidFile; otherwise a download is needed first.
            if (con.isNone() || (con.isDownloaded() && con.isValidFile())) {
                setProfileCon(con);
            } else {
                // Without network the download cannot happen, so both lists and the preview fall
                // back to NONE.
                if (!MainApplication.getInstance().isAvailableNetworkWithToast()) {
                    // No network to download with: fall back to NONE
                    mConList.selectCon(ProfileCon.NONE, scrollToCenter);
                    mConFullList.selectCon(ProfileCon.NONE);
                    setProfileCon(ProfileCon.NONE);
                } else if (!mConManager.isDownloading(selectedCon)) {
                    mConList.setConItemDownloading(con.getCode(), true);
                    mConFullList.setConItemDownloading(con.getCode(), true);

                    // Kept as a final copy for the listener, which checks RealmObject.isValid
                    // because the object may be gone by the time the download finishes.
                    ProfileCon downloadedCon = con;
                    mConManager.downloadItem(con, new RequestListener<Void>() {
                        @Override
                        public void onSuccess(Void response) {
                            if (RealmObject.isValid(downloadedCon)) {
                                mConList.setConItemDownloading(selectedCon, false);
                                mConFullList.setConItemDownloading(selectedCon, false);

                                // The preview changes only if this con is still the selected one.
                                // A slower download therefore never replaces a newer choice.
                                if (selectedCon.equals(mConList.getSelectedCon())) {
                                    setProfileCon(downloadedCon);
                                }
                            }
                        }

                        @Override
                        public void onFailed(Exception e) {
                            showToast(R.string.common_fail);

                            if (RealmObject.isValid(downloadedCon)) {
                                mConList.setConItemDownloading(selectedCon, false);
                                mConFullList.setConItemDownloading(selectedCon, false);

                                // On failure the lists reset to NONE only when the failed con is
                                // still selected; the error toast is shown in every failure case.
                                if (selectedCon.equals(mConList.getSelectedCon())) {
                                    mConList.selectCon(ProfileCon.NONE, scrollToCenter);
                                    mConFullList.selectCon(ProfileCon.NONE);
                                    setProfileCon(ProfileCon.NONE);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    protected void setProfileCon(ProfileCon con) {
        super.setProfileCon(mBinding.previewBackgroundProfilecon, mBinding.previewFrontProfilecon, con);
    }

    public void selectedEventItem(ProfileCon item) {
        EventHelper.applyEvent(item);

        // Mission popups are shown only once per event
        if (item.getType().equals("mission")) {
            // Mission popups show once per event id; other types show their dialog on every click.
            if (mShowedMissionPopup.contains(item.getEventId())) {
                return;
            } else {
                mShowedMissionPopup.add(item.getEventId());
            }

        }

        String imgUrl = item.getLockImage();
        String msg = item.getMessage();
        // A lock image takes precedence over a message; with neither, no dialog is shown.
        if (!Util.stringIsBlank(imgUrl)) {
            EventHelper.popupEventDialog2(this, getSupportFragmentManager(), imgUrl, false);
        } else if (!Util.stringIsBlank(msg)) {
            EventHelper.popupEventDialog(this, getSupportFragmentManager(), msg);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Other view ids are left to super.onClick.
        switch (v.getId()) {

            case R.id.preview_btn_con_list:
                showConList();
                break;

            case R.id.preview_profile_content:
                edit();
                break;
        }
    }

	protected void edit() {
		// Without picked media there is nothing to edit, so the tap is ignored.
		if (mMediaInfo != null) {
			startEditActivity(mMediaInfo, EDIT_REQUEST_CODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case EDIT_REQUEST_CODE:
				if (resultCode == RESULT_OK) {
					// The edit result is stored in both the shared ProfileList and this activity's
					// media, then rebound so the preview shows the edit.
					MediaInfo editInfo = EditActivity.getResultMediaInfo(data);

					ProfileList.getInstance().updateEditInfo(editInfo);
					mMediaInfo.setEditInfo(editInfo);
					mBinding.previewProfileContent.setMediaInfo(mMediaInfo);
				}
				break;
		}
	}

	private void showConList() {
        // The dialog is synced to the inline list's con and category each time before it is shown.
        mConFullList.selectCon(mConList.getSelectedCon());
        mConFullList.scrollCategory(mConList.getSelectedCategory());

        if (!mConFullList.isAdded()) {
            mConFullList.show(getSupportFragmentManager(), TAG_CON_FULLLIST);
        }
    }

	@Override
	protected void apply() {
		// The network check shows a toast and nothing starts when offline.
		if (MainApplication.getInstance().isAvailableNetworkWithToast()) {
			super.apply();

			// Error flags and mFinishedApplyProfile are reset here. mFinishedApplyCon is reset
			// only by applyProfileCon when a request is needed.
			mConApplyHasError = false;
			mProfileApplyHasError = false;
			mNeedTalkUpdate = false;
			mFinishedApplyProfile = false;

			// The con chain runs first. If it finishes at once, completeApply still waits because
			// mFinishedApplyProfile was just reset to false.
			applyProfileCon();
			applyProfile();
		}
	}

    protected void applyProfileCon() {
		String selectedCon = mConList.getSelectedCon();

		// If the account already has the selected con, no request is sent and the con chain counts
		// as finished without error.
		if (mTalkProfile != null && TextUtils.equals(mTalkProfile.getProfilCon(), selectedCon)) {
			// Con unchanged: nothing to apply
			completeApplyCon();
		} else {
			mFinishedApplyCon = false;
			CzAnalytics.event("apply_profilecon", !TextUtils.isEmpty(selectedCon) ? selectedCon : "none");

			mController.applyProfileCon(selectedCon, new CzCallback<JsonObject>() {

				@Override
				public void onSuccess(JsonObject jsonObject) {
					completeApplyCon();
				}

				@Override
				public void onFailed(Exception e) {
					L.d("apply con error : %s", e);
					// NEED_TALK_UPGRADE is not treated as an error; it sets mNeedTalkUpdate and
					// the chain still completes.
					if (e instanceof CzServerException && ((CzServerException) e).code() == CzServerException.NEED_TALK_UPGRADE) {
						mNeedTalkUpdate = true;
						completeApplyCon();
					} else {
						showErrorToast(e, true);
						mConApplyHasError = true;
						completeApplyCon();
					}
				}
			});
		}
    }

	private void applyProfile() {
		mFinishedApplyProfile = false;

		// Without picked media only the con is applied, and the profile chain finishes at once.
		final MediaInfo mediaInfo = mMediaInfo;
		if (mediaInfo == null) {
			// No media to upload
			completeApplyProfile();
		} else {
			CzAnalytics.event("apply_sticker", mediaInfo.getStickerName());
			CzAnalytics.event("apply_profile", mediaInfo.isImageType() ? "photo" : "video");

			saveProfile(mediaInfo);
		}
	}

	private void saveProfile(MediaInfo mediaInfo) {
		MediaSaverTask saverTask = new MediaSaverTask(mTalkProfileCacheRoot, mFileNameGenerator, mediaInfo, true, false, new MediaSaverTask.MediaSavingListener() {
			@Override
			public void onSavingStarted() {
			}

			@Override
			public void onSavingFailed(String errorMessage) {
				mProfileApplyHasError = true;
				completeApplyProfile();
			}

			@Override
			public void onSavingComplete(MediaInfo originMediaInfo, String outputUri) {
				// A null save media means the saved file could not be described, which ends the
				// chain with an error instead of uploading.
				MediaInfo saveMediaInfo = getSaveMediaInfo(outputUri, originMediaInfo);
				if (saveMediaInfo == null) {
					mProfileApplyHasError = true;
					completeApplyProfile();
				} else {
					uploadProfile(saveMediaInfo);
				}
			}

			@Override
			public void onSavingCancelled() {
				mProfileApplyHasError = true;
				completeApplyProfile();
			}
		});

		saverTask.execute();
	}

	private MediaInfo getSaveMediaInfo(String outputUri, MediaInfo originMediaInfo) {
		// Builds the media for the saved file and carries over rotation and crop, mapped from the
		// original size to the saved size.
		MediaInfo saveMediaInfo = MediaInfo.create(originMediaInfo.getType(), outputUri);

		if (saveMediaInfo == null) {
			return null;
		}

		saveMediaInfo.setRotation(originMediaInfo.getRotation());

		RectF saveBitmapCropRect;
		if (saveMediaInfo.isImageType()) {
			// A saved image has the rotation in its pixels, so the crop turns with it before it
			// is scaled, and no rotation is left.
			int rotation = originMediaInfo.getRotation();
			saveBitmapCropRect = rotateRect(originMediaInfo.getCropRect(), rotation, originMediaInfo.getWidth(), originMediaInfo.getHeight());
			// Example: a 1000x500 original at 90 degrees saved as 250x500. rotateRect turns crop
			// (0,0,100,50) into (450,0,500,100) in the 500x1000 turned frame.
			boolean swapped = rotation % 180 != 0;
			Matrix matrix = new Matrix();
			// Both scales here are 0.5 (250/500 and 500/1000), so that crop becomes
			// (225,0,250,50). Widths are swapped when rotation is a multiple of 90 but not 180.
			matrix.setScale((float) saveMediaInfo.getWidth() / (swapped ? originMediaInfo.getHeight() : originMediaInfo.getWidth()),
					(float) saveMediaInfo.getHeight() / (swapped ? originMediaInfo.getWidth() : originMediaInfo.getHeight()));
			matrix.mapRect(saveBitmapCropRect);
			// The rotation is already in the saved pixels, so it is set to 0 and getCropString
			// will not turn the rect again.
			saveMediaInfo.setRotation(0);
		} else {
			// Non-image media keep their rotation and take the crop from getBitmapCropRect at the
			// saved size.
			saveBitmapCropRect = originMediaInfo.getBitmapCropRect(saveMediaInfo.getWidth(), saveMediaInfo.getHeight());
		}
		saveMediaInfo.setCropRect(saveBitmapCropRect.left, saveBitmapCropRect.top, saveBitmapCropRect.right, saveBitmapCropRect.bottom);

		return saveMediaInfo;
	}

	private void uploadProfile(MediaInfo saveMediaInfo) {
		// Uploads the saved file with its crop string. On success the returned key and name become
		// the profile path for applyProfileAPiCall.
		mController.uploadMediaInfo(
				saveMediaInfo.getPath(),
				saveMediaInfo.getMimeType(),
				getCropString(saveMediaInfo),
				new RequestListener<JsonObject>() {
					@Override
					public void onSuccess(JsonObject response) {
						String path = "";
						String type = "";
						// Images use the first entry of the info array for the filename; videos
						// always use talkp.jpg under the key. Any other type leaves path and type
						// empty.
						if (saveMediaInfo.isImageType()) {
							String key = response.get("access_key").getAsString();
							String filename = response.get("info").getAsJsonArray().get(0).getAsJsonObject().get("filename").getAsString();
							path = "/" + key + "/" + filename;
							type = "image";

						} else if (saveMediaInfo.isVideoType()) {
							String key = response.get("access_key").getAsString();
							path = "/" + key + "/talkp.jpg";
							type = "video";

						}

						applyProfileAPiCall(path, type);
					}

					@Override
					public void onFailed(Exception e) {
						L.e("upload profile image error : %s", e);
						showErrorToast(e, true);
						mProfileApplyHasError = true;
						completeApplyProfile();
					}
				});
	}

	/**
	 * Builds "width:height:left:top" of the crop rect, mapped through the media rotation.
	 */
	private String getCropString(MediaInfo saveMediaInfo) {
		// The crop is turned by the media rotation first, so the numbers refer to the turned
		// frame; after getSaveMediaInfo an image has rotation 0 and stays unchanged.
		RectF rectF = rotateRect(saveMediaInfo.getCropRect(), saveMediaInfo.getRotation(), saveMediaInfo.getWidth(), saveMediaInfo.getHeight());

		// Example: rect (225,0,250,50) gives "25:50:225:0". The casts truncate fractions, and
		// Locale.US keeps the digits ASCII.
		return String.format(Locale.US, "%d:%d:%d:%d", (int) rectF.width(), (int) rectF.height(), (int) rectF.left, (int) rectF.top);
	}

	/**
	 * Turns a rect of a width x height frame by the rotation about the frame's centre, into the
	 * turned frame.
	 */
	private static RectF rotateRect(RectF rectF, int rotation, int width, int height) {
		// Multiples of 360 return the rect unchanged. Otherwise the rect is mapped in place and
		// the same object is returned.
		if (rotation % 360 != 0) {
			float cx = width * 0.5f;
			float cy = height * 0.5f;
			float bcx = cx;
			float bcy = cy;

			// For 90 or 270 the turned frame swaps width and height, so the new centre swaps
			// coordinates too.
			if (rotation % 180 != 0) {
				bcx = cy;
				bcy = cx;
			}

			Matrix matrix = new Matrix();
			// Move the centre to the origin, rotate, then move to the centre of the turned frame
			// so the result lies inside it.
			matrix.postTranslate(-cx, -cy);
			matrix.postRotate(rotation);
			matrix.postTranslate(bcx, bcy);

			matrix.mapRect(rectF);
		}
		return rectF;
	}

	private void applyProfileAPiCall(String path, String type) {
		// Same handling as the con apply: NEED_TALK_UPGRADE completes without an error flag, and
		// any other failure shows a toast and sets mProfileApplyHasError.
		mController.applyProfile(path, type, new CzCallback<JsonObject>(this) {

			@Override
			public void onSuccess(JsonObject jsonObject) {
				completeApplyProfile();
			}

			@Override
			public void onFailed(Exception e) {
				if (e instanceof CzServerException && ((CzServerException) e).code() == CzServerException.NEED_TALK_UPGRADE) {
					mNeedTalkUpdate = true;
					completeApplyProfile();
				} else {
					showErrorToast(e, true);
					mProfileApplyHasError = true;
					completeApplyProfile();
				}
			}
		});
	}

    /**
     * Each chain reports through its own complete method, and the join happens in completeApply,
     * whichever chain ends last.
     */
    private void completeApplyCon() {
		mFinishedApplyCon = true;
		L.d("apply con finish");
		completeApply();
	}

	private void completeApplyProfile() {
		mFinishedApplyProfile = true;
		L.d("apply profile finish");
		completeApply();
	}

	@Override
	protected void completeApply() {
		// Runs once both the con and the profile apply have finished
		if (mFinishedApplyCon && mFinishedApplyProfile) {
			broadCasetUpdateProfile();

			// With any error only the waiting dialog is closed. The confirm button stays on so the
			// user can retry.
			if (mConApplyHasError || mProfileApplyHasError) {
				cancelWaitingDialog();
			} else {
                setConfiemStatusOn(false);
                // On success the button returns to APPLY, the related events are completed, and
                // only then is the dialog closed and talkOpen run.
                completeEvent(getEventIds(mMediaInfo == null ? "" : mMediaInfo.getStickerName(), mConList.getSelectedCon()),
                        new CzCallback<Void>() {
                            @Override
                            public void onSuccess(Void response) {
                                cancelWaitingDialog();
                                talkOpen();
                            }
                        });
			}
		}
	}

    /**
     * Collects the applied profile events plus the mission events of the sticker and the con.
     */
    private Set<Integer> getEventIds(String stickerCode, String conCode) {
        // Starts from the profile events already applied and adds the mission events of the
        // sticker and the con when they have one.
        Set<Integer> eventIds = new EventModel(MainApplication.getInstance().getAppPreferences()).getAppliedEvent(
                "profile");

        // -1 means no mission event was found for that code.
        int stickerEventId = getMissionEventIds(StickerListItem.class, stickerCode, "mission_profile");
        if (stickerEventId != -1 && !eventIds.contains(stickerEventId)) {
            eventIds.add(stickerEventId);
        }

        int conEventId = getMissionEventIds(ProfileCon.class, conCode, "mission_profile");
        if (conEventId != -1 && !eventIds.contains(conEventId)) {
            eventIds.add(conEventId);
        }

        L.d("event getEventIds %s %s %s", stickerEventId, conEventId, eventIds);

        return eventIds;
    }

    @Override
    protected void loginSuccess() {
        super.loginSuccess();
        syncConList();
        // Logging in or failing resyncs the cons and resets the confirm button; an earlier
        // APPLY_ON state is not kept.
        mBinding.setConfirmStatus(ConfirmStatus.APPLY);
    }

    @Override
    protected void loginFail() {
        super.loginFail();
        syncConList();
        mBinding.setConfirmStatus(ConfirmStatus.LOGIN);
    }

    /**
     * Puts the media into EXTRA_MEDIA_INFO; initializeMediaInfo uses it only when no saved state
     * has media.
     */
    public static Intent newInstance(Context context, MediaInfo saveMediaInfo) {
		Intent intent =  new Intent(context, PreviewProfileActivity.class);
		intent.putExtra(EXTRA_MEDIA_INFO, saveMediaInfo);
		return intent;
	}

}
