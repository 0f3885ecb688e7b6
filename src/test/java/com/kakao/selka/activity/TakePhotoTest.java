/*
 * Drives the camera screen end to end under Robolectric. It sets up a fake accelerometer,
 * location, permissions and preferences. It taps the shutter with touch events, then checks the
 * saved JPEG, its EXIF tags, its media-store row and the crop recorded in the shared profile list.
 * Each photo leads to an activity start, and the helper that waits for that start also consumes
 * it, so later checks only see newer starts. The second test holds the background save in a
 * capturing executor to check that leaving the screen and coming back leaves the shutter usable.
 * Both tests empty the singleton profile list first, because it lives longer than a single test.
 */
package com.kakao.selka.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.kakao.selka.MainApplication;
import com.kakao.selka.R;
import com.kakao.selka.Waits;
import com.kakao.selka.bridge.ProfileList;
import com.kakao.selka.camera.widget.CameraOverlayView;
import com.kakao.selka.camera.widget.CameraPreview;
import com.kakao.selka.common.MediaInfo;
import com.kakao.selka.host.Devices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class TakePhotoTest {
    /**
     * The Robolectric application for the running test; its shadow grants permissions and records
     * started activities.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void shutterSavesTheFrameWithExifAndMediaStoreRowAndOpensTheBridgeOnIt() throws Exception {
        Devices.install();
        SensorManager sensors = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
        // The shadow sensor manager reports only sensors added to it; this one later receives the
        // tilt event sent after setup.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        MainApplication.getInstance().getAppPreferences().putAutoSave(true);
        MainApplication.getInstance().getAppPreferences().putLocationAgreed(true);
        // Observers from earlier tests are dropped and the list emptied, so the first shot below
        // lands at index 0.
        ProfileList.getInstance().deleteObservers();
        ProfileList.getInstance().clear();

        ActivityController<CameraActivity> cameraScreen = Robolectric.buildActivity(CameraActivity.class,
                new Intent(mApp, CameraActivity.class)).setup();
        CameraActivity camera = cameraScreen.get();
        // A fresh GPS fix stamped with the current wall and elapsed times; its coordinates must
        // come back from the EXIF tags within 1e-4.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.5);
        here.setLongitude(127.25);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // The phone is held in landscape, turned clockwise.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {-9.8f, 0, 0}).build());
        View shutter = camera.findViewById(R.id.shutter);
        // Polls until the shutter is enabled, the sign used here that the preview is running.
        Waits.until("the preview", shutter::isEnabled);

        press(shutter);
        // Takes the bridge intent, which is reused below to open that screen on the shot.
        Intent bridgeIntent = started();
        MediaInfo shot = ProfileList.getInstance().get(0);
        File saved = new File(shot.getPath());
        assertEquals(MainApplication.getInstance().getExternalStoragePublicCheezDirectory(), saved.getParent());
        // The saved name must be a fixed prefix, an eight-digit group, a six-digit group and the
        // .jpg extension.
        assertTrue(saved.getName(), saved.getName().matches("cheez_\\d{8}_\\d{6}\\.jpg"));
        ExifInterface exif = new ExifInterface(saved.getPath());
        // The landscape tilt sent above must come back as a 90-degree orientation tag.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        float[] latLong = new float[2];
        assertTrue(exif.getLatLong(latLong));
        assertEquals(37.5, latLong[0], 1e-4);
        assertEquals(127.25, latLong[1], 1e-4);
        // The media-store row's size must equal the file's length; a missing row would give -1.
        assertEquals(saved.length(), mediaStoreSize(saved));
        // The portrait frame is shown turned upright, and the guide square, the crop, turned with it.
        CameraPreview preview = (CameraPreview) camera.findViewById(R.id.preview);
        // Width and height swap: the shot's width is the surface height, and its height is the
        // surface width.
        assertEquals(preview.getSurfaceHeight(), shot.getWidth());
        assertEquals(preview.getSurfaceWidth(), shot.getHeight());
        RectF guide = ((CameraOverlayView) camera.findViewById(R.id.overlay))
                .getCameraGuideViewRect(preview.getSurfaceWidth(), preview.getSurfaceHeight(), 0);
        // The crop is the guide rect turned a quarter: its x centre is the shot width minus the
        // guide's y centre, and its y centre is the guide's x centre, each within one pixel. For
        // example, a 1080-wide shot with a guide centred at y 400 needs a crop centre x of 680.
        assertEquals(shot.getWidth() - guide.centerY(), shot.getCropRect().centerX(), 1);
        assertEquals(guide.centerX(), shot.getCropRect().centerY(), 1);

        // The camera screen is paused and stopped, as when the bridge covers it, and then
        // restarted after the bridge closes.
        cameraScreen.pause().stop();
        ActivityController<BridgeActivity> bridgeScreen = Robolectric.buildActivity(BridgeActivity.class, bridgeIntent).setup();
        ImageView page = (ImageView) bridgeScreen.get().findViewById(R.id.media_preview_image);
        // Polls until the bridge has put the saved shot into its image view as a bitmap.
        Waits.until("the shot on the bridge", () -> page.getDrawable() instanceof BitmapDrawable);
        bridgeScreen.pause().stop().destroy();
        cameraScreen.restart().resume();
        Waits.until("the preview again", shutter::isEnabled);

        // With the timer on and auto-save off, the shot waits for the count and stays in the cache.
        MainApplication.getInstance().getAppPreferences().putAutoSave(false);
        // Turns the timer on, so the next tap waits for the count before shooting.
        camera.findViewById(R.id.timer).performClick();
        Thread.sleep(400); // the camera takes a second tap only after 300 ms on the wall clock
        press(shutter);
        // Running what the main looper holds right after the tap shows that nothing has started
        // yet while the timer counts.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(mApp).peekNextStartedActivity());
        // The bridge start does arrive once the count ends; this call consumes it.
        started();
        // The timed shot follows the first one, at index 1.
        File cached = new File(ProfileList.getInstance().get(1).getPath());
        assertEquals(mApp.getCacheDir(), cached.getParentFile());
        // A cached shot has no media-store row, so the helper gives -1.
        assertEquals(-1, mediaStoreSize(cached));
    }

    @Test
    public void aShotStillSavingWhenTheScreenIsLeftLetsTheShutterWorkOnReturn() throws Exception {
        Devices.install();
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        ProfileList.getInstance().deleteObservers();
        ProfileList.getInstance().clear();
        ActivityController<CameraActivity> cameraScreen = Robolectric.buildActivity(CameraActivity.class,
                new Intent(mApp, CameraActivity.class)).setup();
        View shutter = cameraScreen.get().findViewById(R.id.shutter);
        Waits.until("the preview", shutter::isEnabled);

        // the shot's save, in the background, is held until the screen has been left
        List<Runnable> saving = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(saving::add);
        press(shutter);
        // Waits until the save's runnable has been captured instead of run.
        Waits.until("the save", () -> !saving.isEmpty());
        cameraScreen.pause().stop();
        // Passing null clears the override, so the held runnable is run by hand and later tasks
        // take the normal path.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // it finishes while the screen is away: no bridge then
        saving.forEach(Runnable::run);
        // Delivers whatever the finished save posted to the main thread; nothing may start while
        // the screen is stopped.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(mApp).peekNextStartedActivity());

        // back on the screen, the next tap takes a photo
        cameraScreen.restart().resume();
        Waits.until("the preview again", shutter::isEnabled);
        Thread.sleep(310); // the camera takes a second tap only after 300 ms on the wall clock
        press(shutter);
        started();
        assertTrue(new File(ProfileList.getInstance().get(0).getPath()).isFile());
    }

    /**
     * Sends a down and, 50 ms later, an up at the same point inside the view, so the shutter gets
     * a full tap through its touch handling rather than a click call.
     */
    private static void press(View shutter) {
        long t = SystemClock.uptimeMillis();
        shutter.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shutter.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private Intent started() {
        // Peeking leaves the start in place and getNextStartedActivity then removes it, so each
        // call consumes exactly one start.
        Waits.until("the bridge", () -> shadowOf(mApp).peekNextStartedActivity() != null);
        return shadowOf(mApp).getNextStartedActivity();
    }

    /** The size in the file's media-store row, or -1 without one. */
    private long mediaStoreSize(File file) {
        try (Cursor row = mApp.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.SIZE}, MediaStore.Images.Media.DATA + " = ?",
                new String[] {file.getPath()}, null)) {
            // An empty result makes moveToFirst false, which is how a missing row becomes -1.
            return row.moveToFirst() ? row.getLong(0) : -1;
        }
    }
}
