package com.kakao.selka.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.kakao.selka.util.L;

/**
 * Registers files the app has already written in the media store, so they show up in the
 * device's gallery. Only the row is inserted; the file itself is never touched. A failed insert is
 * logged and gives null, so saving a photo or video never fails because of the media store.
 */
public class AppStorage {

    private AppStorage() {
    }

    /**
     * A latitude and longitude of both 0 means "no location" and is not stored.
     */
    public static Uri addImage(ContentResolver resolver, String path, int size, String displayName,
                               String mimeType, long dateTaken, int orientation, int width, int height,
                               double latitude, double longitude) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, getTitle(displayName));
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
        values.put(MediaStore.Images.ImageColumns.DATA, path);
        values.put(MediaStore.Images.ImageColumns.SIZE, size);
        values.put(MediaStore.Images.ImageColumns.WIDTH, width);
        values.put(MediaStore.Images.ImageColumns.HEIGHT, height);

        if (latitude != 0 || longitude != 0) {
            values.put(MediaStore.Images.ImageColumns.LATITUDE, latitude);
            values.put(MediaStore.Images.ImageColumns.LONGITUDE, longitude);
        }

        return insert(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Same rules as addImage. The resolution column is written as "WIDTHxHEIGHT", e.g. "720x1280".
     */
    public static Uri addVideo(ContentResolver resolver, String path, int size, String displayName,
                               String mimeType, long dateTaken, int width, int height,
                               double latitude, double longitude) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.VideoColumns.TITLE, getTitle(displayName));
        values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Video.VideoColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Video.VideoColumns.DATA, path);
        values.put(MediaStore.Video.VideoColumns.SIZE, size);
        values.put(MediaStore.Video.VideoColumns.WIDTH, width);
        values.put(MediaStore.Video.VideoColumns.HEIGHT, height);
        values.put(MediaStore.Video.VideoColumns.RESOLUTION, width + "x" + height);

        if (latitude != 0 || longitude != 0) {
            values.put(MediaStore.Video.VideoColumns.LATITUDE, latitude);
            values.put(MediaStore.Video.VideoColumns.LONGITUDE, longitude);
        }

        return insert(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static Uri insert(ContentResolver resolver, Uri contentUri, ContentValues values) {
        Uri uri = null;
        try {
            uri = resolver.insert(contentUri, values);
        } catch (Throwable th) {
            // A missing provider or a rejected column must not break the save that called us.
            L.e("AppStorage:insert - failed to add %s", th, values.get(MediaStore.MediaColumns.DATA));
        }
        return uri;
    }

    /**
     * The title is the display name without its extension: "cheez_20170101_120000.jpg" gives
     * "cheez_20170101_120000".
     */
    private static String getTitle(String displayName) {
        if (displayName == null) {
            return null;
        }
        int dot = displayName.lastIndexOf('.');
        return dot > 0 ? displayName.substring(0, dot) : displayName;
    }
}
