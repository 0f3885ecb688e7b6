/*
 * Checks that MediaSaverTask writes an image into the folder it is given, under the name from its
 * generator plus ".jpg", and reports the saved path to its listener. The first test saves a
 * two-colour JPEG tagged with a 90-degree EXIF orientation and given a further quarter turn
 * through MediaInfo. It expects the saved pixels to be turned 180 degrees in all, with the
 * orientation tag reset to normal. The second saves a JPEG whose EXIF has a GPS latitude but no
 * longitude and expects the save to succeed and keep the latitude reference. Each test waits on a
 * one-slot array that the listener fills with the path, or with the failure message so the path
 * assertion shows it.
 */
package com.kakao.selka.mediasaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;

import com.kakao.selka.MainApplication;
import com.kakao.selka.Waits;
import com.kakao.selka.common.MediaInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics mode makes Bitmap, Canvas and JPEG coding work on real pixels, which the colour
 * checks read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaSaverTaskTest {

    @Test
    public void savedPhotoIsTurnedByItsExifOrientationAndTheEditAndTaggedUpright() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // 200x100, red on the left and blue on the right, to be viewed turned clockwise.
        File input = new File(app.getCacheDir(), "shot.jpg");
        // 200 wide and 100 high: eraseColor paints it all red, then the rectangle from x 100 to
        // 200 turns the right half blue.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(bitmap).drawRect(100, 0, 200, 100, blue);
        try (FileOutputStream out = new FileOutputStream(input)) {
            // Quality 100 keeps both halves close to pure red and blue, so the thresholds of 200
            // and 50 below hold after JPEG loss.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(input.getPath());
        // The tag is set after encoding, so the stored pixels stay unturned and only the tag asks
        // for the quarter turn.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        MediaInfo shot = MediaInfo.create(MediaInfo.Type.IMAGE, input.getPath());
        // MediaInfo reports the size as viewed after the EXIF turn, so the 200x100 pixels read as
        // 100 wide and 200 high.
        assertEquals(90, shot.getOrientation());
        assertEquals(100, shot.getWidth());
        assertEquals(200, shot.getHeight());
        // This edit's quarter turn comes on top of the EXIF one, which makes the 180 degrees
        // checked below.
        shot.rotate90degrees();

        String[] saved = new String[1];
        new MediaSaverTask(new File(app.getCacheDir(), "out/CHEEZ").getPath(), new FixedFileNameGenerator("cheez"),
                shot, true, false, new MediaSaverTask.MediaSavingListener() {
                    @Override public void onSavingStarted() {}
                    @Override public void onSavingComplete(MediaInfo info, String path) { saved[0] = path; }
                    @Override public void onSavingCancelled() {}
                    @Override public void onSavingFailed(String msg) { saved[0] = msg; }
                }).execute();
        Waits.until("the saved photo", () -> saved[0] != null);

        // On failure the slot holds the listener's message, which becomes the assertion's text.
        assertTrue(saved[0], saved[0].endsWith("out/CHEEZ/cheez.jpg"));
        Bitmap result = BitmapFactory.decodeFile(saved[0]);
        // A 180-degree turn keeps the landscape shape: 200x100 in, 200x100 out.
        assertEquals(200, result.getWidth());
        assertEquals(100, result.getHeight());
        // Turned 180 degrees in all: blue on the left, red on the right.
        assertTrue(Color.blue(result.getPixel(20, 50)) > 200 && Color.red(result.getPixel(20, 50)) < 50);
        assertTrue(Color.red(result.getPixel(180, 50)) > 200 && Color.blue(result.getPixel(180, 50)) < 50);
        // The turn is now in the pixels, so the tag must say normal or viewers would turn the
        // picture again; the default 0 tells a missing tag apart from normal.
        assertEquals(ExifInterface.ORIENTATION_NORMAL,
                new ExifInterface(saved[0]).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    @Test
    public void photoWithALatitudeButNoLongitudeIsSavedWhenAddedToTheGallery() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainApplication.getInstance().getAppPreferences().putLocationAgreed(true);
        File input = new File(app.getCacheDir(), "half_gps.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(input)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Only half a position: latitude and its reference, no longitude.
        ExifInterface exif = new ExifInterface(input.getPath());
        // Degrees, minutes and seconds as EXIF rationals, without the matching longitude.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "37/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.saveAttributes();

        String[] saved = new String[1];
        // The fixed name "half" gives the expected file "half.jpg".
        new MediaSaverTask(new File(app.getCacheDir(), "out/CHEEZ").getPath(), new FixedFileNameGenerator("half"),
                MediaInfo.create(MediaInfo.Type.IMAGE, input.getPath()), true, true,
                new MediaSaverTask.MediaSavingListener() {
                    @Override public void onSavingStarted() {}
                    @Override public void onSavingComplete(MediaInfo info, String path) { saved[0] = path; }
                    @Override public void onSavingCancelled() {}
                    // The prefix makes a failure show up as a readable message in the path
                    // assertion.
                    @Override public void onSavingFailed(String msg) { saved[0] = "failed: " + msg; }
                }).execute();
        Waits.until("the saved photo", () -> saved[0] != null);

        assertTrue(saved[0], saved[0].endsWith("out/CHEEZ/half.jpg"));
        // The latitude reference reaching the saved file shows the GPS fields were carried over
        // despite the missing longitude.
        assertEquals("N", new ExifInterface(saved[0]).getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
    }
}
