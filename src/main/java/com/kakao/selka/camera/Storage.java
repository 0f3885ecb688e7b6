package com.kakao.selka.camera;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;

import com.kakao.selka.MainApplication;
import com.kakao.selka.common.AppStorage;
import com.kakao.selka.util.L;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a captured picture as "<title>.jpg" into the app's public picture directory
 * (Pictures/CHEEZ) and registers it in the media store. Both addImage variants return the media
 * store Uri, or null when the file could not be written or registered.
 */
public class Storage {
    private static final String JPEG_EXTENSION = ".jpg";
    private static final String JPEG_MIME_TYPE = "image/jpeg";
    private static final int JPEG_QUALITY = 100;

    private Storage() {
    }

    public static Uri addImage(ContentResolver resolver, String title, long date, Location location,
                               int width, int height, int orientation, byte[] jpeg) {
        String path = writeFile(title, jpeg);
        if (path == null) {
            return null;
        }

        double latitude = 0;
        double longitude = 0;
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        return AppStorage.addImage(resolver, path, jpeg.length, title + JPEG_EXTENSION, JPEG_MIME_TYPE,
                date, orientation, width, height, latitude, longitude);
    }

    /**
     * The bitmap is encoded as a JPEG at full quality first, then saved like the byte[] variant.
     */
    public static Uri addImage(ContentResolver resolver, String title, long date, Location location,
                               int width, int height, int orientation, Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
            L.w("Storage:addImage - failed to encode %s", title);
            return null;
        }
        return addImage(resolver, title, date, location, width, height, orientation, out.toByteArray());
    }

    private static String writeFile(String title, byte[] data) {
        File dir = new File(MainApplication.getInstance().getExternalStoragePublicCheezDirectory());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            L.w("Storage:writeFile - cannot create %s", dir.getPath());
            return null;
        }

        File file = new File(dir, title + JPEG_EXTENSION);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            return file.getPath();
        } catch (IOException e) {
            L.e("Storage:writeFile - failed to write %s", e, file.getPath());
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore.
                }
            }
        }
    }
}
