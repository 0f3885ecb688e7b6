/*
 * Image-specific MediaInfo that fixes the type to IMAGE, supplies the minimum crop size and can
 * build itself from a file by reading only the image header.
 */
package com.kakao.selka.common;

import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.support.annotation.Nullable;

import com.kakao.selka.util.BitmapUtil;

public class MediaImageInfo extends MediaInfo {
    private static final int MIN_CROP_SIZE = 100;

    public MediaImageInfo(String path, int orientation, int width, int height, String mimeType,
                             int rotation, RectF cropRect, int bitmapWidth, int bitmapHeight) {
        super(Type.IMAGE, path, orientation, width, height, mimeType, rotation, cropRect, bitmapWidth, bitmapHeight);
    }

    public MediaImageInfo(String path, int orientation, int width, int height, String mimeType) {
        super(Type.IMAGE, path, orientation, width, height, mimeType);
    }

    public MediaImageInfo(MediaImageInfo mediaImageInfo) {
        super(mediaImageInfo);
    }

    /**
     * Caps the minimum crop side at 100 but never above the shorter image side. A 60x400 image
     * gives 60, and a 1000x800 image gives 100.
     */
    @Override
    public int getMinCropSize() {
        return Math.min(MIN_CROP_SIZE, Math.min(width, height));
    }

    @Override
    public String toString() {
        return "MediaImageInfo {" +
                "type=" + type +
                ", path='" + path + '\'' +
                ", orientation=" + orientation +
                ", width=" + width +
                ", height=" + height +
                ", mimeType='" + mimeType + '\'' +
                ", rotation=" + rotation +
                ", cropRect=" + cropRect +
                ", bitmapWidth=" + bitmapWidth +
                ", bitmapHeight=" + bitmapHeight +
                '}';
    }

    /**
     * With inJustDecodeBounds set, decodeFile fills only the size and MIME type and allocates no
     * pixels. A null MIME type means the file could not be decoded, so null is returned. The raw
     * header size is passed on, and the constructor swaps it for orientations such as 90 or 270.
     */
    @Nullable
    public static MediaImageInfo create(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        String mimeType = options.outMimeType;
        if (mimeType == null) {
            return null;
        }

        int width = options.outWidth;
        int height = options.outHeight;
        int orientation = BitmapUtil.getImageExifRotation(path);
        return new MediaImageInfo(path, orientation, width, height, mimeType);
    }
}
