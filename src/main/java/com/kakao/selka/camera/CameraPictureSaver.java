/*
 * Flips a captured bitmap top to bottom on a background thread, writes it as a JPEG to a fixed
 * path, tags it with GPS and orientation EXIF data, and can register it in the media store. The
 * first bitmap passed to execute is consumed and recycled. Cancellation is checked after the flip,
 * after the write and after the EXIF step, and a partly written file is deleted. The result (the
 * path, or null for failure) reaches the callback on the main thread through onPostExecute or
 * onCancelled.
 */
package com.kakao.selka.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.os.AsyncTask;

import com.kakao.selka.MainApplication;
import com.kakao.selka.common.AppStorage;
import com.kakao.selka.util.L;
import com.kakao.selka.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraPictureSaver extends AsyncTask<Bitmap, Void, String> {
    private final String mPath;
    private final long mTime;
    private final Location mLocation;
    private final int mRotation;
    private final SaveCallback mCallback;
    private final boolean mUpdateMediaStore;

    public interface SaveCallback {
        void onSaved(String path);
        void onFailed();
    }

    public CameraPictureSaver(String path, long time, Location location, int rotation, boolean updateMediaStore, SaveCallback cb) {
        this.mPath = path;
        this.mTime = time;
        this.mLocation = location;
        this.mRotation = rotation;
        this.mUpdateMediaStore = updateMediaStore;
        this.mCallback = cb;
    }

    @Override
    protected String doInBackground(Bitmap... params) {
        // Only the first argument is used, and this task recycles it, so the caller must not draw
        // or reuse it after execute.
        Bitmap originBitmap = params[0];
        Bitmap bitmap = null;
        Matrix matrix = new Matrix();
        // A y scale of -1 mirrors rows, so the saved image is the source flipped top to bottom.
        matrix.preScale(1, -1);
        try {
            L.d("CameraPictureSaver:doInBackground - create bitmap with matrix: %dx%d", originBitmap.getWidth(), originBitmap.getHeight());
            // If the copy fails or runs out of memory, bitmap stays null and the task returns
            // null, which the callback sees as onFailed.
            bitmap = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), matrix, false);
        } catch (Exception | OutOfMemoryError e) {
            L.e(e);
        } finally {
            // Recycling in finally frees the source whether or not the flipped copy was made.
            if (originBitmap != null && !originBitmap.isRecycled()) {
                originBitmap.recycle();
            }
        }
        if (isCancelled() || bitmap == null) {
            return null;
        }

        File file = new File(mPath);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // Quality 100 asks for the least lossy JPEG encoding.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                // Handled below like any other write failure.
                throw new IOException("InternalBitmapSaver: Bitmap compress error.");
            }
        } catch (Exception e) {
            L.e(e);

            // On any write failure both the flipped bitmap and the partial file are discarded, so
            // no broken JPEG stays at mPath.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            if(file.exists()) {
                file.delete();
            }

            return null;
        } finally {
            if(fos != null) {
                try {
                    fos.close();
                } catch (IOException ignore) {}
            }
        }

        // The size is read before recycling because the media store row needs it after the pixels
        // are freed.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }

        if (isCancelled()) {
            if (file.exists()) {
                file.delete();
            }
            return null;
        }

        // The array serves as an out-parameter: saveExif fills it with the location's coordinates,
        // or leaves 0,0 when there is no location or the file could not be opened for EXIF.
        double[] latLng = new double[]{0.0, 0.0};
        saveExif(file.getAbsolutePath(), mLocation, mRotation, latLng);

        if (isCancelled()) {
            if (file.exists()) {
                file.delete();
            }
            return null;
        }

        // The byte length comes from the finished file after EXIF was written, and is cast to int.
        if (mUpdateMediaStore) {
            AppStorage.addImage(MainApplication.getInstance().getContentResolver(),
                    mPath, (int) file.length(), file.getName(), "image/jpeg", mTime, 0,
                    width, height, latLng[0], latLng[1]);
        }

        return mPath;
    }

    /**
     * Failures here are only logged, so a JPEG without EXIF is still reported as saved. The
     * coordinates may already be in latLng when saveAttributes fails.
     */
    private void saveExif(final String path, final Location location, final int jpegOrientation, double[] latLng) {
        latLng[0] = 0;
        latLng[1] = 0;

        try {
            ExifInterface exif = new ExifInterface(path);
            if (location != null) {
                latLng[0] = location.getLatitude();
                latLng[1] = location.getLongitude();

                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, Util.degreeToExifDMSString(latLng[0]));
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, Util.degreeToExifDMSString(latLng[1]));
                // The reference letters follow the sign, so exactly 0 degrees is written as S or
                // W.
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latLng[0] > 0 ? "N" : "S");
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, latLng[1] > 0 ? "E" : "W");
            }

            // Only exactly 90, 180 or 270 map to a rotate tag; any other value, including 360 or a
            // negative one, is written as normal.
            if (jpegOrientation == 90) {
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
            } else if (jpegOrientation == 180) {
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_180));
            } else if (jpegOrientation == 270) {
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
            } else {
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            }

            exif.saveAttributes();
        } catch (IOException ioe) {
            L.e("CameraPictureSaver:saveExif - Exif writing error", ioe);
        }
    }

    @Override
    protected void onCancelled() {
        L.d("CameraPictureSaver:onCancelled");

        if (mCallback != null) {
            mCallback.onFailed();
        }
    }

    @Override
    protected void onPostExecute(String path) {
        L.d("CameraPictureSaver:onPostExecute - path:%s", path);
        if (mCallback != null) {
            // A null path means an earlier step failed and returned early.
            if (path != null) {
                mCallback.onSaved(path);
            } else {
                mCallback.onFailed();
            }
        }
    }
}
