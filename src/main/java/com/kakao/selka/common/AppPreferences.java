/*
 * Keeps app status, sign-in tokens, the user profile, consent flags, server-supplied URLs and
 * camera and UI settings in one private SharedPreferences file, with a read and a put method per
 * key. Every write goes through apply(), so the in-memory values change at once and reach disk
 * later; grouped puts share one editor so related keys change together. Missing keys fall back to
 * a default chosen per reader: empty string, 0, false or an empty set through the private helpers,
 * or an explicit value in some readers. The clear methods mostly overwrite keys with those empty
 * values, and clearAll chains four of them. Per-camera settings use keys that end in the camera
 * id.
 */
package com.kakao.selka.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.kakao.selka.api.model.Agreements;
import com.kakao.selka.api.model.AppConfig;
import com.kakao.selka.api.model.OAuthToken;
import com.kakao.selka.api.model.User;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AppPreferences {

    /**
     * Returned by readCameraId when no id was ever stored, so callers can tell "never chosen"
     * apart from camera 0.
     */
    public static final int NO_CAMERA = -1;
    /**
     * Every instance opens this same file, so instances built from different Context objects read
     * and write the same values.
     */
    private static final String PREFERENCE_NAME = "cheez";

    private static final String PREF_NAME_IS_FIRST = "first";
    private static final String PREF_NAME_APP_CONFIG_UUID = "app_config_uuid";
    private static final String PREF_NAME_APP_RELEASE_VERSION_CHECK = "app_release_version_check";
    private static final String PREF_NAME_VERSION = "version";
    private static final String PREF_NAME_NOTICE_LAST_ID = "notice_last_id";
    private static final String PREF_NAME_NOTICE_ID = "notice_id";
    private static final String PREF_NAME_NOTICE_COUNT = "notice_count";
    private static final String PREF_NAME_EVENT_LAST_ID = "event_last_id";
    private static final String PREF_NAME_EVENT_ID = "event_id";
    private static final String PREF_NAME_EVENT_COUNT = "event_count";
    private static final String PREF_NAME_NEED_APP_UPGRADE = "need_app_upgrade";
    private static final String PREF_NAME_EVENT_MANAGEMENT_IDS = "event_management_ids";

    private static final String PREF_NAME_ACCESS_TOKEN = "access_token";
    private static final String PREF_NAME_TOKEN_TYPE = "token_type";
    private static final String PREF_NAME_EXPIRES_IN = "expires_in";
    private static final String PREF_NAME_REFRESH_TOKEN = "refresh_token";

    private static final String PREF_NAME_NICKNAME = "nickname";
    private static final String PREF_NAME_PROFILE_IMAGE_URL = "profile_image_url";
    private static final String PREF_NAME_PROFILE_IMAGE_WIDTH = "profile_image_width";
    private static final String PREF_NAME_PROFILE_IMAGE_HEIGHT = "profile_image_height";

    private static final String PREF_NAME_AGREED_TERMS = "agreed_terms";
    private static final String PREF_NAME_AGREED_PRIVACY = "agreed_privacy";
    private static final String PREF_NAME_AGREED_LOCATION = "agreed_location";
    private static final String PREF_NAME_AGREED_EVENTS = "agreed_events";

    private static final String PREF_NAME_ENABLED_PUSH = "enabled_push";

    private static final String PREF_NAME_KAGE_UPLOAD_URL = "kage_upload_url";
    private static final String PREF_NAME_KAGE_TRANSCODING_URL = "kage_transcoding_url";
    private static final String PREF_NAME_KAGE_VIDEO_URL = "kage_video_url";
    private static final String PREF_NAME_DEVICE_ID = "device_id";

    private static final String PREF_NAME_EVENT_MODEL = "event_model";

    /**
     * The only state; every method reads or edits this store directly, so there is no cached copy
     * to keep in sync.
     */
    private final SharedPreferences mPreferences;

    public AppPreferences(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public String readVersion() {
        return mPreferences.getString(PREF_NAME_VERSION, "");
    }

    public void putVersion(String version) {
        mPreferences.edit().putString(PREF_NAME_VERSION, version).apply();
    }

    /**
     * Writes the whole status snapshot in one edit, including the config UUID.
     */
    public void putAppStatus(String appConfigUUID, boolean appReleaseVersionCheck, int noticeLastId, int noticeCount,
                             int eventLastId, int eventCount, boolean needAppUpdate, Set<String> eventManagementIds) {
        mPreferences.edit()
            .putString(PREF_NAME_APP_CONFIG_UUID, appConfigUUID)
            .putBoolean(PREF_NAME_APP_RELEASE_VERSION_CHECK, appReleaseVersionCheck)
            .putInt(PREF_NAME_NOTICE_LAST_ID, noticeLastId)
            .putInt(PREF_NAME_NOTICE_COUNT, noticeCount)
            .putInt(PREF_NAME_EVENT_LAST_ID, eventLastId)
            .putInt(PREF_NAME_EVENT_COUNT, eventCount)
            .putBoolean(PREF_NAME_NEED_APP_UPGRADE, needAppUpdate)
            .putStringSet(PREF_NAME_EVENT_MANAGEMENT_IDS, eventManagementIds)
            .apply();
    }

    /**
     * Same snapshot as the overload above, but leaves the stored config UUID as it was.
     */
    public void putAppStatus(boolean appReleaseVersionCheck, int noticeLastId, int noticeCount,
                             int eventLastId, int eventCount, boolean needAppUpdate, Set<String> eventManagementIds) {
        mPreferences.edit()
            .putBoolean(PREF_NAME_APP_RELEASE_VERSION_CHECK, appReleaseVersionCheck)
            .putInt(PREF_NAME_NOTICE_LAST_ID, noticeLastId)
            .putInt(PREF_NAME_NOTICE_COUNT, noticeCount)
            .putInt(PREF_NAME_EVENT_LAST_ID, eventLastId)
            .putInt(PREF_NAME_EVENT_COUNT, eventCount)
            .putBoolean(PREF_NAME_NEED_APP_UPGRADE, needAppUpdate)
            .putStringSet(PREF_NAME_EVENT_MANAGEMENT_IDS, eventManagementIds)
            .apply();
    }

    /**
     * Resets the keys that putAppStatus writes; putting a null set removes that key, so
     * readEventManagementIds then returns a new empty set. The notice id and event id written by
     * putNoticeId and putEventId are left as they are.
     */
    public void clearAppState() {
        mPreferences.edit()
                .putString(PREF_NAME_APP_CONFIG_UUID, "")
                .putBoolean(PREF_NAME_APP_RELEASE_VERSION_CHECK, false)
                .putInt(PREF_NAME_NOTICE_LAST_ID, 0)
                .putInt(PREF_NAME_NOTICE_COUNT, 0)
                .putInt(PREF_NAME_EVENT_LAST_ID, 0)
                .putInt(PREF_NAME_EVENT_COUNT, 0)
                .putBoolean(PREF_NAME_NEED_APP_UPGRADE, false)
                .putStringSet(PREF_NAME_EVENT_MANAGEMENT_IDS, null)
                .apply();
    }

    /**
     * Returns true on the first call after the flag is absent or set to true, and flips it to
     * false before returning; a second call then returns false.
     */
    public boolean readIsFirstStartAndClear() {
        boolean isFirst = readBoolean(PREF_NAME_IS_FIRST, true);
        if (isFirst) {
            mPreferences.edit().putBoolean(PREF_NAME_IS_FIRST, false).apply();
        }
        return isFirst;
    }

    /**
     * Removing the key, rather than writing false, makes the next readIsFirstStartAndClear fall
     * back to its default of true.
     */
    public void deleteIsFirstStart() {
        mPreferences.edit().remove(PREF_NAME_IS_FIRST).apply();
    }

    public String readAppConfigUUID() {
        return readString(PREF_NAME_APP_CONFIG_UUID);
    }

    public void putAppConfigUUID(String appConfigUUID) {
        mPreferences.edit().putString(PREF_NAME_APP_CONFIG_UUID, appConfigUUID).apply();
    }

    public boolean readAppReleaseVersionCheck() {
        return readBoolean(PREF_NAME_APP_RELEASE_VERSION_CHECK);
    }

    public int readNoticeLastId() {
        return readInt(PREF_NAME_NOTICE_LAST_ID);
    }

    public int readNoticeId() {
        return readInt(PREF_NAME_NOTICE_ID);
    }

    /**
     * Zeroes the notice count in the same edit, so a newly stored id never sits next to a count
     * from the previous one.
     */
    public void putNoticeId(int noticeId) {
        mPreferences.edit()
                .putInt(PREF_NAME_NOTICE_ID, noticeId)
                .putInt(PREF_NAME_NOTICE_COUNT, 0)
                .apply();
    }

    public int readNoticeCount() {
        return readInt(PREF_NAME_NOTICE_COUNT);
    }

    public int readEventLastId() {
        return readInt(PREF_NAME_EVENT_LAST_ID);
    }

    public int readEventId() {
        return readInt(PREF_NAME_EVENT_ID);
    }

    /**
     * Like putNoticeId: the event count is reset to 0 together with the new id.
     */
    public void putEventId(int eventId) {
        mPreferences.edit()
                .putInt(PREF_NAME_EVENT_ID, eventId)
                .putInt(PREF_NAME_EVENT_COUNT, 0)
                .apply();
    }

    public int readEventCount() {
        return readInt(PREF_NAME_EVENT_COUNT);
    }

    public Set<String> readEventManagementIds() {
        return readStringSet(PREF_NAME_EVENT_MANAGEMENT_IDS);
    }

    /**
     * Trims every field before storing, so the access token, token type and expiry must be
     * non-null or trim() throws.
     */
    public void putAuth(OAuthToken oAuthToken) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(PREF_NAME_ACCESS_TOKEN, oAuthToken.getAccessToken().trim())
                .putString(PREF_NAME_TOKEN_TYPE, oAuthToken.getTokenType().trim())
                .putString(PREF_NAME_EXPIRES_IN, oAuthToken.getExpiresIn().trim());
        // A token without a refresh token keeps the one already stored instead of blanking it; for
        // example, refreshing the access token leaves the earlier refresh token readable.
        if (!TextUtils.isEmpty(oAuthToken.getRefreshToken())) {
            editor.putString(PREF_NAME_REFRESH_TOKEN, oAuthToken.getRefreshToken().trim());
        }
        editor.apply();
    }

    /**
     * Blanks all four token fields, including the refresh token, so every token reader returns ""
     * as it does before any sign-in.
     */
    public void clearAuth() {
        mPreferences.edit()
                .putString(PREF_NAME_ACCESS_TOKEN, "")
                .putString(PREF_NAME_EXPIRES_IN, "")
                .putString(PREF_NAME_TOKEN_TYPE, "")
                .putString(PREF_NAME_REFRESH_TOKEN, "")
                .apply();
    }

    public String readAccessToken() {
        return readString(PREF_NAME_ACCESS_TOKEN);
    }

    /**
     * Clears only the access token; the refresh token and the other fields stay readable.
     */
    public void clearAccessToken() {
        mPreferences.edit().putString(PREF_NAME_ACCESS_TOKEN, "").apply();
    }

    public String readTokenType() {
        return readString(PREF_NAME_TOKEN_TYPE);
    }

    public String readExpiresIn() {
        return readString(PREF_NAME_EXPIRES_IN);
    }

    public String readRefreshToken() {
        return readString(PREF_NAME_REFRESH_TOKEN);
    }

    /**
     * The nickname is read as a field, while the image URL and size come from getters; the size
     * ints are read back by the two profile image readers.
     */
    public void putUser(User user) {
        mPreferences.edit()
                .putString(PREF_NAME_NICKNAME, user.nickName)
                .putString(PREF_NAME_PROFILE_IMAGE_URL, user.getProfileImageUrl())
                .putInt(PREF_NAME_PROFILE_IMAGE_WIDTH, user.getProfileImageWidth())
                .putInt(PREF_NAME_PROFILE_IMAGE_HEIGHT, user.getProfileImageHeight())
                .apply();
    }

    public void clearUser() {
        mPreferences.edit()
                .putString(PREF_NAME_NICKNAME, "")
                .putString(PREF_NAME_PROFILE_IMAGE_URL, "")
                .putInt(PREF_NAME_PROFILE_IMAGE_WIDTH, 0)
                .putInt(PREF_NAME_PROFILE_IMAGE_HEIGHT, 0)
                .apply();
    }

    public String readNickName() {
        return readString(PREF_NAME_NICKNAME);
    }

    public String readProfileImageUrl() {
        return readString(PREF_NAME_PROFILE_IMAGE_URL);
    }

    public int readProfileImageWidth() {
        return readInt(PREF_NAME_PROFILE_IMAGE_WIDTH);
    }

    public int readProfileImageHeight() {
        return readInt(PREF_NAME_PROFILE_IMAGE_HEIGHT);
    }

    /**
     * Each agreement getter must return a non-null object, or isAgreed() throws before anything is
     * written.
     */
    public void putAgreements(Agreements agreements) {
        mPreferences.edit()
                .putBoolean(PREF_NAME_AGREED_TERMS, agreements.getTerms().isAgreed())
                .putBoolean(PREF_NAME_AGREED_PRIVACY, agreements.getPrivacy().isAgreed())
                .putBoolean(PREF_NAME_AGREED_LOCATION, agreements.getLocation().isAgreed())
                .putBoolean(PREF_NAME_AGREED_EVENTS, agreements.getEvents().isAgreed())
                .apply();
    }

    public void clearAgreements() {
        mPreferences.edit()
                .putBoolean(PREF_NAME_AGREED_TERMS, false)
                .putBoolean(PREF_NAME_AGREED_PRIVACY, false)
                .putBoolean(PREF_NAME_AGREED_LOCATION, false)
                .putBoolean(PREF_NAME_AGREED_EVENTS, false)
                .apply();
    }

    public boolean readTermAgreed() {
        return readBoolean(PREF_NAME_AGREED_TERMS);
    }

    public boolean readPrivacyAgreed() {
        return readBoolean(PREF_NAME_AGREED_PRIVACY);
    }

    public boolean readLocationAgreed() {
        return readBoolean(PREF_NAME_AGREED_LOCATION);
    }

    public void putLocationAgreed(boolean isAgreed) {
        mPreferences.edit().putBoolean(PREF_NAME_AGREED_LOCATION, isAgreed).apply();
    }

    public boolean readEventsAgreed() {
        return readBoolean(PREF_NAME_AGREED_EVENTS);
    }

    /**
     * Resets app status, auth, user and agreements, then sets the first-start flag to true so the
     * next readIsFirstStartAndClear returns true. The version, device id, push, camera, filter and
     * URL settings are not touched.
     */
    public void clearAll() {
        clearAppState();
        clearAuth();
        clearUser();
        clearAgreements();
        mPreferences.edit().putBoolean(PREF_NAME_IS_FIRST, true).apply();
    }

    /**
     * Signs the user out locally without touching app status or the first-start flag.
     */
    public void clearUserInfo() {
        clearAuth();
        clearUser();
        clearAgreements();
    }

    public void putPushEnabled(boolean isEnabled) {
        mPreferences.edit()
                .putBoolean(PREF_NAME_ENABLED_PUSH, isEnabled)
                .apply();
    }

    public boolean readPushEnabled() {
        // Push counts as enabled until putPushEnabled(false) is stored.
        return mPreferences.getBoolean(PREF_NAME_ENABLED_PUSH, true);
    }

    public String readKageUploadUrl() {
        return readString(PREF_NAME_KAGE_UPLOAD_URL);
    }

    public String readKageTranscodingUrl() {
        return readString(PREF_NAME_KAGE_TRANSCODING_URL);
    }

    public String readKageVideoUrl() {
        return readString(PREF_NAME_KAGE_VIDEO_URL);
    }

    /**
     * The only writer of the three URLs returned by the readKage...Url methods; until it runs,
     * they return "".
     */
    public void putAppConfig(AppConfig appConfig) {
        mPreferences.edit()
                .putString(PREF_NAME_KAGE_UPLOAD_URL, appConfig.getImage())
                .putString(PREF_NAME_KAGE_TRANSCODING_URL, appConfig.getTranscoding())
                .putString(PREF_NAME_KAGE_VIDEO_URL, appConfig.getVideo())
                .apply();
    }

    public String readDeviceID() {
        return readString(PREF_NAME_DEVICE_ID);
    }

    public void putDeviceID(String deviceID) {
        mPreferences.edit()
                .putString(PREF_NAME_DEVICE_ID, deviceID)
                .apply();
    }

    private static final String PREF_NAME_CAMERA_GUIDE_VIEW_VISIBLE = "camera_guide_view_visible";
    private static final String PREF_NAME_CAMERA_ID = "camera_id";
    private static final String PREF_NAME_CAMERA_PICTURE_SIZE = "camera_picture_size";
    private static final String PREF_NAME_CAMERA_PREVIEW_SIZE = "camera_preview_size";
    private static final String PREF_NAME_CAMERA_FLASH_MODE = "camera_flash_mode";
    private static final String PREF_NAME_CAMERA_FOCUS_MODE = "camera_focus_mode";
    private static final String PREF_NAME_SAVE_AUTO = "pref_save_auto";
    private static final String PREF_NAME_RECORD_AUDIO = "pref_record_audio";
    private static final String PREF_NAME_CAMERA_SNAP_MODE = "camera_take_mode";
    /**
     * Values for readSnapMode and putSnapMode; when nothing is stored, readSnapMode returns
     * SNAP_MODE_SILENT.
     */
    public static final int SNAP_MODE_SILENT = 1;
    public static final int SNAP_MODE_NORMAL = 2;

    public boolean readCameraGuideViewVisible() {
        return mPreferences.getBoolean(PREF_NAME_CAMERA_GUIDE_VIEW_VISIBLE, true);
    }

    public void putCameraGuideViewVisible(boolean isVisible) {
        mPreferences.edit().putBoolean(PREF_NAME_CAMERA_GUIDE_VIEW_VISIBLE, isVisible).apply();
    }

    public int readSnapMode() {
        return mPreferences.getInt(PREF_NAME_CAMERA_SNAP_MODE, SNAP_MODE_SILENT);
    }

    public void putSnapMode(int snapMode) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(PREF_NAME_CAMERA_SNAP_MODE, snapMode);
        editor.apply();
    }

    public int readCameraId() {
        return mPreferences.getInt(PREF_NAME_CAMERA_ID, NO_CAMERA);
    }

    public void putCameraId(int cameraId) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(PREF_NAME_CAMERA_ID, cameraId);
        editor.apply();
    }

    /**
     * Returns {width, height} for the given camera, or null when no size was stored for it; a
     * stored string without the separator makes parseSize throw.
     */
    public int[] readPictureSize(int cameraId) {
        String key = getKeyWithCameraId(cameraId, PREF_NAME_CAMERA_PICTURE_SIZE);
        String readStr = mPreferences.getString(key, null);
        int[] sizeInfo = null;
        if (readStr != null) {
            sizeInfo = parseSize(readStr);
        }
        return sizeInfo;
    }

    public void putPictureSize(int cameraId, int w, int h) {
        SharedPreferences.Editor editor = mPreferences.edit();
        String key = getKeyWithCameraId(cameraId, PREF_NAME_CAMERA_PICTURE_SIZE);
        // Stored as, for example, "1280x720", the form parseSize reads back.
        editor.putString(key, w + SIZE_SEPARATOR + h);
        editor.apply();
    }

    /**
     * Same contract as readPictureSize, under a separate key per camera.
     */
    public int[] readPreviewSize(int cameraId) {
        String key = getKeyWithCameraId(cameraId, PREF_NAME_CAMERA_PREVIEW_SIZE);
        String readStr = mPreferences.getString(key, null);
        int[] sizeInfo = null;
        if (readStr != null) {
            sizeInfo = parseSize(readStr);
        }
        return sizeInfo;
    }

    public void putPreviewSize(int cameraId, int w, int h) {
        SharedPreferences.Editor editor = mPreferences.edit();
        String key = getKeyWithCameraId(cameraId, PREF_NAME_CAMERA_PREVIEW_SIZE);
        editor.putString(key, w + SIZE_SEPARATOR + h);
        editor.apply();
    }

    /**
     * Returns null when no flash mode was stored for this camera.
     */
    public String readFlashMode(int cameraId) {
        String key = getKeyWithCameraId(cameraId, PREF_NAME_CAMERA_FLASH_MODE);
        return mPreferences.getString(key, null);
    }

    public void putFlashMode(int cameraId, String flashMode) {
        SharedPreferences.Editor editor = mPreferences.edit();
        String key = getKeyWithCameraId(cameraId, PREF_NAME_CAMERA_FLASH_MODE);
        editor.putString(key, flashMode);
        editor.apply();
    }

    /**
     * Returns null when no focus mode was stored under this camera's key.
     */
    public String readFocusMode(int cameraId) {
        String key = getKeyWithCameraId(cameraId, PREF_NAME_CAMERA_FOCUS_MODE);
        return mPreferences.getString(key, null);
    }

    public boolean readAutoSave() {
        return mPreferences.getBoolean(PREF_NAME_SAVE_AUTO, false);
    }

    public void putAutoSave(boolean isAutoSave) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_NAME_SAVE_AUTO, isAutoSave);
        editor.apply();
    }

    public boolean readRecordAudio() {
        return mPreferences.getBoolean(PREF_NAME_RECORD_AUDIO, false);
    }

    public void putRecordAudio(boolean recordAudio) {
        mPreferences.edit().putBoolean(PREF_NAME_RECORD_AUDIO, recordAudio).apply();
    }

    /**
     * Builds a per-camera key: prefix "camera_picture_size" with camera id 1 gives
     * "camera_picture_size_id_1", so each camera keeps its own values.
     */
    private String getKeyWithCameraId(int cameraId, String prefix) {
        StringBuilder builder = new StringBuilder();
        builder.append(prefix).append("_id_").append(cameraId);
        return builder.toString();
    }

    /**
     * Splits at the first separator: "1280x720" gives {1280, 720}. A string without the separator
     * throws IllegalArgumentException, and non-numeric parts throw NumberFormatException from
     * parseInt.
     */
    public static int[] parseSize(String str) {
        int separatedIdx = str.indexOf(SIZE_SEPARATOR);
        if (separatedIdx == -1) {
            throw new IllegalArgumentException("Illegal size format: " + str);
        }
        int w = Integer.parseInt(str.substring(0, separatedIdx));
        int h = Integer.parseInt(str.substring(separatedIdx + 1));
        return new int[] {w, h};
    }


    private static final String PREF_NAME_FILTER_SELECTION = "pref_filter_sel";

    public void putFilterSelection(int index) {
        mPreferences.edit().putInt(PREF_NAME_FILTER_SELECTION, index).apply();
    }

    public int readFilterSelection() {
        // Defaults to index 0 when no selection was stored.
        return mPreferences.getInt(PREF_NAME_FILTER_SELECTION, 0);
    }


    private static final String PREF_NAME_CAMERA_TIMER_INTERVAL = "camera_timer_interval";

    public int readTimerInterval() {
        // Defaults to 0 when no interval was stored.
        return mPreferences.getInt(PREF_NAME_CAMERA_TIMER_INTERVAL, 0);
    }

    public void putTimerInterval(int i) {
        mPreferences.edit().putInt(PREF_NAME_CAMERA_TIMER_INTERVAL, i).apply();
    }


    private static final String PREF_NAME_SHOW_BRIDGE_FULLLIST_NOTI = "bridge_fulllist_noti";
    public void putShowBridgeFullListNoti(boolean show) {
        mPreferences.edit().putBoolean(PREF_NAME_SHOW_BRIDGE_FULLLIST_NOTI, show).apply();
    }

    public boolean readShowBridgeFullListNoti() {
        return mPreferences.getBoolean(PREF_NAME_SHOW_BRIDGE_FULLLIST_NOTI, false);
    }

    private static final String PREF_NAME_SHOW_BRIDGE_LIST_NOTI = "bridge_list_noti";
    public void putShowBridgeListNoti(boolean show) {
        mPreferences.edit().putBoolean(PREF_NAME_SHOW_BRIDGE_LIST_NOTI, show).apply();
    }

    public boolean readShowBridgeListNoti() {
        return mPreferences.getBoolean(PREF_NAME_SHOW_BRIDGE_LIST_NOTI, false);
    }

    private static final String PREF_NAME_SHOW_PREVIEW_CON_NOTI = "preview_con_noti";
    public void putShowPreviewConNoti(boolean show) {
        mPreferences.edit().putBoolean(PREF_NAME_SHOW_PREVIEW_CON_NOTI, show).apply();
    }

    public boolean readShowPreviewConNoti() {
        return mPreferences.getBoolean(PREF_NAME_SHOW_PREVIEW_CON_NOTI, false);
    }

    private static final String PREF_NAME_SHOWN_CAMERA_NOTI = "PREF_NAME_SHOWN_CAMERA_NOTI";
    /**
     * Bit flags 2, 8 and 16, to be OR-ed into the single int that putCameraNoti stores; video plus
     * landscape gives 2 | 8 = 10, and bit tests use flags & CAMERA_NOTI_LANDSCAPE.
     */
    public static final int CAMERA_NOTI_VIDEO = (int) Math.pow(2, 1);
    public static final int CAMERA_NOTI_LANDSCAPE = (int) Math.pow(2, 3);
    public static final int CAMERA_NOTI_SHOT_ANIMATED = (int) Math.pow(2, 4);

    public int readCameraNoti() {
        return mPreferences.getInt(PREF_NAME_SHOWN_CAMERA_NOTI, 0);
    }

    public void putCameraNoti(int flags) {
        mPreferences.edit().putInt(PREF_NAME_SHOWN_CAMERA_NOTI, flags).apply();
    }

    private static final String PREF_NAME_SHOWN_FILTER = "PREF_NAME_SHOWN_FILTER";
    public boolean readFilterOpen() {
        return mPreferences.getBoolean(PREF_NAME_SHOWN_FILTER, false);
    }

    public void putFilterOpen(boolean open) {
        mPreferences.edit().putBoolean(PREF_NAME_SHOWN_FILTER, open).apply();
    }

    /** filter id set */
    private static final String PREF_NAME_SHOWN_FILTER_LIST = "PREF_NAME_SHOWN_FILTER_LIST";
    /**
     * Until putNewFilters has stored a set, returns the ten built-in ids below. After that, the
     * stored set wins, even when it is empty. Storing null removes the key and brings the default
     * back.
     */
    public Set<String> readNewFilters() {
        Set<String> defaultSet = null;
        // The default set is only built when the key is absent, since getStringSet ignores it
        // otherwise.
        if (!mPreferences.contains(PREF_NAME_SHOWN_FILTER_LIST)) {
            String[] newFilterList = {
                "STRETCH",
                "RE01",
                "BW04",
                "SO01",
                "TR06",
                "TR02",
                "PO05",
                "RE11",
                "AQ07",
                "AQ10"
            };
            defaultSet = new HashSet<>(10);
            defaultSet.addAll(Arrays.asList(newFilterList));
        }
        return mPreferences.getStringSet(PREF_NAME_SHOWN_FILTER_LIST, defaultSet);
    }

    public void putNewFilters(Set<String> newFilters) {
        mPreferences.edit().putStringSet(PREF_NAME_SHOWN_FILTER_LIST, newFilters).apply();
    }


    private static final String PREF_NAME_SUPPORT_ANIMATED_PHOTO = "PREF_NAME_SUPPORT_ANIMATED_PHOTO";
    public boolean readSupportAnimatedPhoto() {
        // Defaults to true when nothing was stored.
        return mPreferences.getBoolean(PREF_NAME_SUPPORT_ANIMATED_PHOTO, true);
    }

    public void putSupportAnimatedPhoto(boolean support) {
        mPreferences.edit().putBoolean(PREF_NAME_SUPPORT_ANIMATED_PHOTO, support).apply();
    }

    /**
     * Separates width and height in stored size strings; changing it makes sizes stored earlier
     * fail parseSize.
     */
    private static final String SIZE_SEPARATOR = "x";

    private String readString(String key) {
        return readString(key, "");
    }

    private String readString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    private int readInt(String key) {
        return readInt(key, 0);
    }

    /**
     * A new empty set per call, so callers never get null for a missing key.
     */
    private Set<String> readStringSet(String key) {
        return mPreferences.getStringSet(key, new HashSet<String>());
    }

    private int readInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    private boolean readBoolean(String key) {
        return readBoolean(key, false);
    }

    private boolean readBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public String readEventModel() {
        // Returns "" when no event model was stored.
        return mPreferences.getString(PREF_NAME_EVENT_MODEL, "");
    }

    public void putEventModel(String eventModel) {
        mPreferences.edit().putString(PREF_NAME_EVENT_MODEL, eventModel).apply();
    }
}
