/*
 * Holds app-wide constants: crop geometry fractions, package names and URI schemes of share
 * targets, file names, extensions and MIME types, asset and data directory names, and limits for
 * image size, video length, download time and preview ratio matching. As interface fields they are
 * all implicitly public, static and final.
 */
package com.kakao.selka.common;

public interface C {
    String SERVICE_CLIENT_ID = "YOUR_SERVICE_CLIENT_ID";
    /**
     * Exactly twice CROP_RADIUS: 0.415 × 2 = 0.830.
     */
    float CROP_RADIUS_2x = 0.830f;
    float CROP_RADIUS = 0.415f;
    float CROP_CENTER_X = 0.5f;
    float CROP_CENTER_X_169 = 0.5f;
    float CROP_CENTER_Y = 0.5f;
    float CROP_CENTER_Y_169 = 0.35f;
    double CROP_TOP = 0.128125;
    String PACKAGE_TALK = "com.kakao.talk";
    String PACKAGE_PATH = "com.path";
    String SCHEME_TALK = "kakaotalk";
    /**
     * Built from SCHEME_TALK, so changing that scheme changes this URI too.
     */
    String SCHEME_TALK_MINI_PROFILE = SCHEME_TALK + "://miniprofile/me";
    String SHARE_FILE_NAME = "cheez";
    String IMAGE_EXTENSION = "jpg";
    String VIDEO_EXTENSION = "mp4";
    String MIME_TYPE_APPLICATION_JSON = "application/json";
    String MIME_TYPE_JPEG = "image/jpeg";
    String TALK_PROFILE_FILE_NAME = "cheez_profile";
    /**
     * A package name is appended to this prefix to form a store page address.
     */
    String URL_PLAY_STORE = "https://play.google.com/store/apps/details?id=";
    String SERVICE_KAKAO = "kakao";
    String SERVICE_FACEBOOK = "facebook";
    String CON_ASSET_ROOT = "profilecons";
    String CON_ASSET_LIST_FILE = "list.json";
    String TALK_ACTION_UPDATE_PROFILE = "com.kakao.talk.intent.action.UPDATE_PROFILE";
    String FILE_NAME_PREFIX = "cheez";
    String EXTERNAL_DIRECTORY_NAME = "CHEEZ";
    String FILTER_ASSET_PATH = "filters";
    int IMAGE_MAX_SIZE = 2048;
    String FILTER_SPEC_FILE = "filterspec.json";
    String MIME_TYPE_MP4 = "video/mp4";
    String SCHEME_MARKET = "market://details?id=";
    String STICKER_ASSET_ROOT = "stickers";
    String STICKER_ASSET_ICON_FILE = "icon.png";
    String STICKER_ASSET_LIST_FILE = "list.json";
    String STICKER_DATA_ROOT = "stickers";
    String STICKER_DATA_ASSETS_DIR = "assets";
    String STICKER_DATA_METADATA_FILE = "metadata.json";
    String PROFILECON_DATA_ROOT = "profilecons";
    /**
     * 5 × 1000 × 1000 = 5,000,000 µs, or 5 s; the minimum below is 500,000 µs, or 0.5 s.
     */
    long VIDEO_RECORDING_MAX_USEC = 5 * 1000 * 1000;
    long VIDEO_RECORDING_MIN_USEC = 500 * 1000;
    int STICKER_DOWNLOAD_TIMEOUT = 30000;
    double CAMERA_PREVIEW_RATIO_TORELANCE = 0.05;
}
