/*
 * Describes a video file as a MediaInfo of type VIDEO. It adds a minimum crop size for videos and
 * a factory that reads the size, rotation and MIME type from the file's metadata.
 */
package com.kakao.selka.common;

import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.kakao.selka.util.L;

public class MediaVideoInfo extends MediaInfo {

    private static final int MIN_CROP_SIZE = 300;

    public MediaVideoInfo(String path, int orientation, int width, int height, String mimeType, int rotation, RectF cropRect, int bitmapWidth, int bitmapHeight) {
        super(Type.VIDEO, path, orientation, width, height, mimeType, rotation, cropRect, bitmapWidth, bitmapHeight);
    }

    public MediaVideoInfo(String path, int orientation, int width, int height, String mimeType) {
        super(Type.VIDEO, path, orientation, width, height, mimeType);
    }

    public MediaVideoInfo(MediaVideoInfo info) {
        super(info);
    }

    @Override
    public int getMinCropSize() {
        // The shorter side caps the value: 1920 by 1080 gives 300, while 240 by 180 gives 180.
        return Math.min(MIN_CROP_SIZE, Math.min(width, height));
    }

    @Override
    public String toString() {
        return "MediaVideoInfo {" +
                "type=" + type +
                ", path='" + path + "\'" +
                ", orientation=" + orientation +
                ", width=" + width +
                ", height=" + height +
                ", mimeType=\'" + mimeType + "\'" +
                ", rotation=" + rotation +
                ", cropRect=" + cropRect +
                ", bitmapWidth=" + bitmapWidth +
                ", bitmapHeight=" + bitmapHeight +
                '}';
    }

    /**
     * Returns null for an empty path or when the metadata has no MIME type. A missing width,
     * height or rotation makes Integer.parseInt throw NumberFormatException, and setDataSource can
     * throw for an unreadable path; both exceptions pass to the caller.
     */
    public static MediaVideoInfo create(String path) {
        MediaVideoInfo build = null;
        if (TextUtils.isEmpty(path)) {
            L.w("MediaVideoInfo is null path");
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                String mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                if (mime != null) {
                    int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    // The rotation metadata becomes the orientation argument.
                    int orientation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                    build = new MediaVideoInfo(path, orientation, width, height, mime);
                }
            } finally {
                // The retriever is released on both the success path and the exception path. A
                // failed release is only logged, so it cannot mask the result or the original
                // exception.
                try {
                    retriever.release();
                } catch (Exception e) {
                    L.w("MediaVideoInfo retriever release failed");
                }
            }
        }
        return build;
    }
}
