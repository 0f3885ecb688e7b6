package com.kakao.selka.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.kakao.fotolab.corinne.FilterEngine;
import com.kakao.fotolab.corinne.core.VideoFlow;
import com.kakao.selka.MainApplication;
import com.kakao.selka.R;
import com.kakao.selka.bridge.ProfileList;
import com.kakao.selka.databinding.ActivityCameraBinding;
import com.kakao.selka.encoder.AgifTranscoder;
import com.kakao.selka.host.AppStart;
import com.kakao.selka.host.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RecordVideoTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Kept because shownOnTheBridge calls follow() on the same launcher to reach the page the
     * camera screen starts.
     */
    private final AppStart mStart = new AppStart();
    private CameraActivity mScreen;
    /**
     * The activity's private binding, read by reflection, gives the tests the shutter, timer and
     * animatedShot views.
     */
    private ActivityCameraBinding mCamera;
    /**
     * Any entry here counts as a recording, so the directory must be empty when a test starts
     * pressing.
     */
    private File mDir;

    @Before
    public void openCameraScreen() throws Exception {
        StandInServer.start();
        // Both permissions are granted before the screen opens, so a press goes straight to the
        // camera and no permission request comes in between.
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainApplication.getInstance().getAppPreferences().putAutoSave(true);
        MainApplication.getInstance().getAppPreferences().putRecordAudio(true);
        // Observers left from an earlier test are dropped and the list is emptied, so get(0) later
        // refers to this test's item.
        ProfileList.getInstance().deleteObservers();
        ProfileList.getInstance().clear();
        mScreen = CameraScreenTest.openCameraScreen(mStart);
        // The string must match the activity's field name; reflection fails at run time if that
        // field is renamed.
        mCamera = ReflectionHelpers.getField(mScreen, "mBinding");
        mDir = new File(MainApplication.getInstance().getExternalStoragePublicCheezDirectory());
    }

    @After
    public void stop() {
        StandInServer.stop();
        // Destroyed so that the next test's openCameraScreen builds its filter engine from
        // scratch.
        FilterEngine.destroy();
    }

    /** Lets the camera run (a frame every 33 ms) while the encoders work on their own threads. */
    private static void run(String what, BooleanSupplier done) throws InterruptedException {
        // A 30-second real-time limit; the condition is tested before any step, so one that
        // already holds returns at once.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // idleFor moves the paused main looper's clock and runs what falls due, and the sleep
            // gives the encoder threads the same span of real time; a 5-second auto-stop takes
            // about 152 passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            Thread.sleep(33);
        }
    }

    private void touch(int action) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant; dispatching straight to the shutter skips
        // its parents, so only ACTION_CANCEL can imitate a parent taking the gesture over.
        mCamera.shutter.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
    }

    private boolean recording() {
        // list() returns null when the directory does not exist, which counts as no recording.
        return mDir.list() != null && mDir.list().length > 0;
    }

    private boolean bridgeStarted() {
        // peek leaves the intent queued, so polling it repeatedly and checking it again afterwards
        // both see the same start.
        return shadowOf(mApp).peekNextStartedActivity() != null;
    }

    /** The bridge's page plays the handed-over video, which must be the only file recorded. */
    private MediaFormat shownOnTheBridge() throws Exception {
        run("the bridge", this::bridgeStarted);
        File video = new File(ProfileList.getInstance().get(0).getPath());
        // Exactly one file may exist, and it must be the item handed to the bridge.
        assertArrayEquals(new String[] {video.getName()}, mDir.list());
        // The name is "cheez_", eight digits, an underscore, six digits, an optional underscore
        // and number, then ".mp4".
        assertTrue(video.getName(), video.getName().matches("cheez_\\d{8}_\\d{6}(_\\d+)?\\.mp4"));

        TextureView page = (TextureView) mStart.follow().findViewById(R.id.media_preview_video);
        assertTrue(page.isShown());
        // the display gives a shown TextureView its texture; Robolectric draws none
        page.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 320);
        // Runs what the listener posted, which must include starting the player before isPlaying
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer player = ReflectionHelpers.getField(page, "mMediaPlayer");
        assertTrue(player.isPlaying());

        MediaFormat picture = track(video.getPath(), "video/avc");
        assertEquals(picture.getInteger(MediaFormat.KEY_WIDTH), player.getVideoWidth());
        // The track's duration is in microseconds and the player's in milliseconds; 1,234,567 us /
        // 1000 gives 1234 ms, because integer division drops the remainder.
        assertEquals(picture.getLong(MediaFormat.KEY_DURATION) / 1000, player.getDuration());
        return picture;
    }

    /**
     * Returns the format of the first track with the given MIME type; instead of returning null it
     * throws, so the failure names both the type and the path.
     */
    private static MediaFormat track(String path, String mime) throws Exception {
        MediaExtractor file = new MediaExtractor();
        file.setDataSource(path);
        for (int i = 0; i < file.getTrackCount(); i++) {
            if (mime.equals(file.getTrackFormat(i).getString(MediaFormat.KEY_MIME))) {
                return file.getTrackFormat(i);
            }
        }
        throw new AssertionError("no " + mime + " in " + path);
    }

    @Test
    public void longPressRecordsWithSoundUntilReleaseAndTheBridgeShowsIt() throws Exception {
        touch(MotionEvent.ACTION_DOWN);
        run("the recording", this::recording);
        LayerDrawable shutter = (LayerDrawable) mCamera.shutter.getDrawable();
        // Drawable levels run from 0 to 10000, so this waits until more than a tenth of the ring
        // is filled before releasing.
        run("progress on the ring", () -> shutter.findDrawableByLayerId(android.R.id.progress).getLevel() > 1000);
        touch(MotionEvent.ACTION_UP);

        MediaFormat picture = shownOnTheBridge();
        long durationUs = picture.getLong(MediaFormat.KEY_DURATION);
        // The press is held for more than half a second, so the clip must land between 0.5 and 3
        // seconds.
        assertTrue(durationUs + " us", durationUs > 500_000 && durationUs < 3_000_000);
        String path = ProfileList.getInstance().get(0).getPath();
        assertEquals(44100, track(path, "audio/mp4a-latm").getInteger(MediaFormat.KEY_SAMPLE_RATE));
        // Looks up the media-store row whose DATA column equals the file path; one row must exist,
        // and its MIME type must be video/mp4.
        try (Cursor row = mApp.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Video.Media.MIME_TYPE}, MediaStore.Video.Media.DATA + " = ?",
                new String[] {path}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("video/mp4", row.getString(0));
        }
    }

    @Test
    public void recordingWithoutTheSoundPrefStopsByItselfAfterFiveSeconds() throws Exception {
        MainApplication.getInstance().getAppPreferences().putRecordAudio(false);
        touch(MotionEvent.ACTION_DOWN);
        // The shutter is never released, so the bridge opens only when the recording stops by
        // itself.
        long durationUs = shownOnTheBridge().getLong(MediaFormat.KEY_DURATION);
        assertTrue(durationUs + " us", durationUs >= 5_000_000 && durationUs < 6_000_000);
        MediaExtractor file = new MediaExtractor();
        file.setDataSource(ProfileList.getInstance().get(0).getPath());
        // With sound off, the file holds only the video track.
        assertEquals(1, file.getTrackCount());
    }

    @Test
    public void releaseWithinHalfASecondCancelsAndRemovesTheFile() throws Exception {
        touch(MotionEvent.ACTION_DOWN);
        run("the recording", this::recording);
        touch(MotionEvent.ACTION_UP);
        // The release comes as soon as the file appears, well inside half a second, so the file
        // must be deleted again.
        run("the file removed", () -> !recording());
        long later = System.currentTimeMillis() + 1000;
        run("a second", () -> System.currentTimeMillis() > later);
        assertFalse(bridgeStarted());
        // After the cancel, the camera flow keeps running for the next shot.
        assertTrue(((VideoFlow) ReflectionHelpers.getField(mScreen, "mFlow")).isRunning());
    }

    @Test
    public void aPressTheScreenTakesOverNeitherRecordsNorTakesAPhoto() throws Exception {
        touch(MotionEvent.ACTION_DOWN);
        // a parent that takes the gesture over sends the shutter a cancel instead of a release
        touch(MotionEvent.ACTION_CANCEL);
        long later = System.currentTimeMillis() + 1000;
        run("a second", () -> System.currentTimeMillis() > later);
        // Neither a recording nor a photo appears after the cancel.
        assertFalse("a recording started", recording());
        assertFalse(bridgeStarted());
    }

    @Test
    public void aLongPressRecordsAgainAfterBackCancelsTheTimerCountdown() throws Exception {
        // a 3-s timer: a tap starts the count, and back cancels it
        CameraScreenTest.click(mCamera.timer);
        Thread.sleep(310);
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        TextView count = (TextView) mScreen.findViewById(R.id.camera_overlay_timer);
        // getText returns a CharSequence, so contentEquals compares its characters rather than its
        // identity.
        run("the countdown", () -> "3".contentEquals(count.getText()));
        mScreen.onBackPressed();

        // The same quick press-and-release as in the cancel test must record and then delete the
        // file, which shows the cancelled countdown left nothing running.
        touch(MotionEvent.ACTION_DOWN);
        run("the recording", this::recording);
        touch(MotionEvent.ACTION_UP);
        run("the file removed", () -> !recording());
        assertFalse(bridgeStarted());
    }

    @Test
    public void animatedShotRecordsOneSecondAndTheBridgeShowsItBackAndForth() throws Exception {
        assertEquals(View.VISIBLE, mCamera.animatedShot.getVisibility());
        mCamera.animatedShot.performClick();
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        // the frames of the 1-s recording, AGIF_REPEAT_COUNT times over at 60 fps, and no more files
        MediaFormat picture = shownOnTheBridge();
        assertEquals(AgifTranscoder.AGIF_FRAME_RATE, picture.getInteger(MediaFormat.KEY_FRAME_RATE));
        // Frames are derived from the duration at 60 fps, plus one, because n frames span n−1
        // gaps; 1,983,333 us × 60 / 1e6 rounds to 119, giving 120 frames.
        long frames = Math.round(picture.getLong(MediaFormat.KEY_DURATION) * 60 / 1e6) + 1;
        assertEquals(frames + " frames", 0, frames % AgifTranscoder.AGIF_REPEAT_COUNT);
        // More than AGIF_REPEAT_COUNT frames means each pass holds more than one frame.
        assertTrue(frames + " frames", frames > AgifTranscoder.AGIF_REPEAT_COUNT);
    }

    @Test
    public void codecFailureTurnsTheAnimatedShotOffForGood() throws Exception {
        mCamera.animatedShot.performClick();
        ShadowMediaCodecList.reset(); // the codecs found at the start now fail the transcoder
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        run("the failure", () -> ShadowToast.shownToastCount() > 0);
        // The failure shows this warning and turns off the animated-shot preference, so the button
        // stays hidden from then on.
        assertEquals(mApp.getString(R.string.camera_warning_not_supported_animated_shot),
                ShadowToast.getTextOfLatestToast());
        assertFalse(MainApplication.getInstance().getAppPreferences().readSupportAnimatedPhoto());
        assertEquals(View.GONE, mCamera.animatedShot.getVisibility());
        // A failed animated shot leaves no file behind.
        assertFalse(recording());

        // the next tap takes a photo
        Thread.sleep(310);
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        run("the bridge", this::bridgeStarted);
        // Without the animated shot, the same tap produces a JPEG item.
        assertTrue(ProfileList.getInstance().get(0).getPath().endsWith(".jpg"));
    }
}
