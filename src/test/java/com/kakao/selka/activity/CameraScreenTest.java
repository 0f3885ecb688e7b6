/*
 * Reaches CameraActivity through AppStart with StandInServer running, and checks the camera screen
 * end to end. Each test opens the screen afresh and waits for an enabled shutter, taken as the
 * sign that the preview runs. Afterwards the server is stopped and the filter engine is destroyed.
 * showFrames counts the frames that reach the screen output, and click spaces clicks past the
 * screen's 300 ms guard. Private fields of CameraActivity are read by name through
 * ReflectionHelpers, so renaming one breaks these tests at run time rather than at compile time.
 */
package com.kakao.selka.activity;

import static com.kakao.selka.camera.sticker.StickerListFragmentTest.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.kakao.fotolab.corinne.FilterEngine;
import com.kakao.fotolab.corinne.core.VideoFlow;
import com.kakao.fotolab.corinne.io.SurfaceOutput;
import com.kakao.selka.MainApplication;
import com.kakao.selka.R;
import com.kakao.selka.Waits;
import com.kakao.selka.camera.sticker.model.StickerListItem;
import com.kakao.selka.common.AppPreferences;
import com.kakao.selka.host.AppStart;
import com.kakao.selka.host.StandInServer;

import io.reactivex.disposables.Disposable;
import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraScreenTest {
    /**
     * Records in shown the name of each screen it brings up, which the button test compares.
     */
    private final AppStart mStart = new AppStart();
    private CameraActivity mCamera;
    private AppPreferences mPrefs;

    @Before
    public void openCameraScreen() throws Exception {
        StandInServer.start();
        mCamera = openCameraScreen(mStart);
        mPrefs = MainApplication.getInstance().getAppPreferences();
    }

    @After
    public void stop() {
        StandInServer.stop();
        // FilterEngine is shared between tests through its static instance, so it is destroyed
        // after each one.
        FilterEngine.destroy();
    }

    /** A later start: the first one goes to login, the second opens the camera screen. */
    public static CameraActivity openCameraScreen(AppStart start) throws Exception {
        start.launch(AppStart.launcherIntent());
        // The cast throws a ClassCastException if the second start lands on any other screen.
        CameraActivity camera = (CameraActivity) start.launch(AppStart.launcherIntent());
        waitForPreview(camera);
        return camera;
    }

    private static void waitForPreview(CameraActivity camera) {
        Waits.until("preview", () -> camera.findViewById(R.id.shutter).isEnabled());
    }

    /** Runs the camera until n more frames have gone through the flow to the screen. */
    public static void showFrames(CameraActivity camera, int n) {
        SurfaceOutput screen = ReflectionHelpers.getField(camera, "mScreenOutput");
        AtomicInteger shown = new AtomicInteger();
        // The counter starts at zero here, so only frames shown after this call count toward n.
        screen.setListener(shown::incrementAndGet);
        Waits.until(n + " frames", () -> {
            // Each poll moves the looper clock 33 ms, about one frame at 30 frames per second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            return shown.get() >= n;
        });
    }

    /** Clicks as a person would: CameraActivity ignores clicks less than 300 ms apart. */
    public static void click(View view) throws InterruptedException {
        // 310 ms clears the 300 ms guard with 10 ms to spare.
        Thread.sleep(310);
        // performClick returns true only when a click listener ran, so clicking a view that has no
        // listener fails here.
        assertTrue(view.performClick());
        // Half a second of looper time lets the click's posted work and animations finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private Camera liveCamera() {
        // Reads two levels of private fields: the activity's mCameraModule, then that module's
        // mCamera.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(mCamera, "mCameraModule"), "mCamera");
    }

    private View view(int id) {
        return mCamera.findViewById(id);
    }

    @Test
    public void previewRunsThroughTheFilterEngineToTheScreen() {
        VideoFlow flow = ReflectionHelpers.getField(mCamera, "mFlow");
        assertTrue(flow.isRunning());
        showFrames(mCamera, 3);
    }

    @Test
    public void controlsChangeCameraFlashTimerGuideAndFocus() throws Exception {
        // the front camera first: it has no flash
        assertEquals(1, mPrefs.readCameraId());
        assertFalse(view(R.id.flash).isEnabled());

        click(view(R.id.switcher));
        waitForPreview(mCamera);
        assertEquals(0, mPrefs.readCameraId());
        // The back camera must be delivering frames before the flash is set on it.
        showFrames(mCamera, 2);
        click(view(R.id.flash));
        // The flash button stores torch for camera 0 and sets it on the live parameters; the next
        // click turns it off.
        assertEquals("torch", mPrefs.readFlashMode(0));
        assertEquals("torch", liveCamera().getParameters().getFlashMode());
        click(view(R.id.flash));
        assertEquals("off", liveCamera().getParameters().getFlashMode());

        // Each click moves the interval on, cycling through 3, then 5, then back to 0 seconds.
        for (int seconds : new int[] {3, 5, 0}) {
            click(view(R.id.timer));
            assertEquals(seconds, mPrefs.readTimerInterval());
        }

        View guide = view(R.id.camera_overlay_guide);
        // Reads the current state instead of assuming it, since a click flips both the preference
        // and the view.
        boolean shown = guide.getVisibility() == View.VISIBLE;
        click(view(R.id.guideProfile));
        assertEquals(!shown, mPrefs.readCameraGuideViewVisible());
        assertEquals(!shown, guide.getVisibility() == View.VISIBLE);

        // a tap focuses the back camera on that spot, until it goes back to focusing by itself
        View touch = view(R.id.camera_overlay_touch);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make one tap.
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, liveCamera().getParameters().getFocusMode());
        assertEquals(1, liveCamera().getParameters().getFocusAreas().size());
        // After 3.5 s of looper time, the tapped focus has given way to continuous focus again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, liveCamera().getParameters().getFocusMode());

        // the front camera again: no flash to set
        click(view(R.id.switcher));
        waitForPreview(mCamera);
        assertEquals(1, mPrefs.readCameraId());
        assertFalse(view(R.id.flash).isEnabled());
    }

    @Test
    public void panelsCloseOnVolumeKeysAndBackWhichAlsoCancelsTheCountdown() throws Exception {
        View sub = view(R.id.controlsSub);
        click(view(R.id.more));
        assertTrue(sub.isShown());

        // a volume key closes what is open and counts down to a picture; back cancels the count
        assertTrue(mCamera.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_VOLUME_UP)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(sub.isShown());
        // Read after the volume key, which is when the countdown starts; back must leave it
        // disposed.
        Disposable countdown = ReflectionHelpers.getField(mCamera, "mTimingDisposable");
        assertFalse(countdown.isDisposed());
        mCamera.onBackPressed();
        assertTrue(countdown.isDisposed());
        assertFalse(mCamera.isFinishing());

        click(view(R.id.filter));
        View panel = view(R.id.filter_list);
        assertTrue(panel.isShown());
        // Back closes the open panel without leaving the screen; only the next back, with nothing
        // open, finishes the screen.
        mCamera.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(panel.isShown());
        assertFalse(mCamera.isFinishing());
        mCamera.onBackPressed();
        assertTrue(mCamera.isFinishing());
    }

    @Test
    public void albumProfileAndSettingsButtonsStartTheirScreens() throws Exception {
        int[] buttons = {R.id.album, R.id.profile, R.id.setting};
        String[] screens = {"GalleryActivity", "PreviewProfileActivity", "SettingsActivity"};
        for (int i = 0; i < buttons.length; i++) {
            mStart.shown.clear();
            click(view(buttons[i]));
            // follow() hands back the screen the click started and records its name in shown; the
            // second call, after finish(), returns to the camera.
            Activity screen = mStart.follow();
            assertEquals(Arrays.asList(screens[i]), mStart.shown);
            screen.finish();
            mStart.follow();
            // The next button is clicked only once the shutter is enabled again.
            waitForPreview(mCamera);
        }
    }

    @Test
    public void badgesShowNewNoticesStickersAndFiltersUntilTheFilterPanelOpens() throws Exception {
        // Each badge is taken as the second child of its button's parent, so a change in the order
        // of that layout's children breaks these lookups.
        View notice = ((ViewGroup) view(R.id.more).getParent()).getChildAt(1);
        View filterBadge = ((ViewGroup) view(R.id.filter).getParent()).getChildAt(1);
        View stickerBadge = ((ViewGroup) view(R.id.sticker).getParent()).getChildAt(1);
        // The notice and sticker badges appear only after the server answers; by then the filter
        // badge is already shown.
        Waits.until("badges", () -> notice.getVisibility() == View.VISIBLE
                && stickerBadge.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, filterBadge.getVisibility());

        click(view(R.id.filter));
        assertEquals(View.GONE, filterBadge.getVisibility());
        // Opening the filter panel hides its badge and records that the panel has been opened.
        assertTrue(mPrefs.readFilterOpen());
    }

    @Test
    public void aStickerSyncThatFailsLeavesTheNextPanelOpeningToSyncAgain() throws Exception {
        // Waits until the sync done on opening has stored face_star.
        Waits.until("the first sticker sync", () -> item("face_star") != null);
        StandInServer.stop();
        // a sticker the app does not hold yet, as if the catalogue had grown since that sync
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(StickerListItem.class).equalTo("code", "face_star").findAll().deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();

        click(view(R.id.sticker));
        // The failed sync is reported as an IOException under the Crashlytics log tag.
        Waits.until("the failed sync's report", () -> ShadowLog.getLogsForTag("Crashlytics").stream()
                .anyMatch(log -> log.throwable instanceof IOException));
        // Another click comes while the server is still down. face_star can only come back after
        // the restart, which shows that the failed sync left the next opening to sync again.
        click(view(R.id.sticker));
        StandInServer.start();
        click(view(R.id.sticker));
        Waits.until("face_star synced again", () -> item("face_star") != null);
    }
}
