package com.kakao.selka.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Bitmap helpers for decoding, rotating and re-encoding saved media.
 */
public class BitmapUtil {

    private BitmapUtil() {
    }

    /**
     * The largest power of two that still keeps both decoded sides at or above the requested
     * size, so the caller scales down the rest exactly. 4000x3000 for 2048x2048 gives 1; 8000x6000
     * gives 2 (4000x3000).
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int width = options.outWidth;
        final int height = options.outHeight;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfWidth = width / 2;
            final int halfHeight = height / 2;

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Rotates the bitmap clockwise by the given degrees. Any multiple of 360 (including 0) returns
     * the same instance; otherwise a new bitmap is made and the source is left to the caller.
     * 450 is treated as 90 and -90 as 270.
     */
    public static Bitmap getEditedBitmap(Bitmap bitmap, int rotate) {
        int degrees = ((rotate % 360) + 360) % 360;
        if (degrees == 0) {
            return bitmap;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Accepts a file extension or a mime type ("jpg", "png", "image/webp", ...). Anything not
     * recognised is JPEG.
     */
    public static Bitmap.CompressFormat getCompressFormatFromMimeType(String mimeType) {
        if (mimeType != null) {
            String type = mimeType.toLowerCase();
            if (type.endsWith("png")) {
                return Bitmap.CompressFormat.PNG;
            } else if (type.endsWith("webp")) {
                return Bitmap.CompressFormat.WEBP;
            }
        }
        return Bitmap.CompressFormat.JPEG;
    }

    /**
     * Clockwise rotation (0, 90, 180 or 270) stored in the file's EXIF orientation. Files without
     * EXIF, unreadable files and mirrored orientations give 0.
     */
    public static int getImageExifRotation(String path) {
        int orientation;
        try {
            ExifInterface exif = new ExifInterface(path);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException | RuntimeException e) {
            L.w("BitmapUtil:getImageExifRotation - cannot read %s", path);
            return 0;
        }

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
