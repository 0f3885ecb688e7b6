/*
 * Exercises the camera screen's sticker panel end to end. The activity is launched with
 * StandInServer running, the sticker button is pressed, and the panel's first page is polled until
 * its synced cells exist. Tests then tap cells by position and watch the preview through drawn(),
 * which reads the activity's StickerFilter by reflection, while run() advances the main looper's
 * clock so frames and delayed messages happen. The cases cover a downloaded face sticker, a seeded
 * sticker used offline, a broken metadata file, an animation whose frames last no time, a sticker
 * removed before it was drawn, and an event sticker's popup.
 */
package com.kakao.selka.camera.sticker;

import static com.kakao.selka.activity.CameraScreenTest.showFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.databinding.DataBindingUtil;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonParseException;
import com.kakao.selka.MainApplication;
import com.kakao.selka.R;
import com.kakao.selka.Waits;
import com.kakao.selka.activity.CameraActivity;
import com.kakao.selka.camera.sticker.model.StickerListItem;
import com.kakao.selka.databinding.ItemListStickerBinding;
import com.kakao.selka.event.EventModel;
import com.kakao.selka.host.AppStart;
import com.kakao.selka.host.Devices;
import com.kakao.selka.host.StandInServer;
import com.kakao.selka.util.EventHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import io.realm.Realm;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerListFragmentTest {
    /**
     * Adapter positions of cells on the panel's first page, in the order the synced list puts
     * them.
     */
    private static final int BG_CONFETTI = 0, FACE_CROWN = 1, FACE_STAR = 2, BG_PARTY = 3;
    private CameraActivity mCamera;

    @Before
    public void openStickerPanel() throws Exception {
        StandInServer.start();
        Devices.install();
        // The flag is read and cleared before launch, so the launch sees it already cleared.
        MainApplication.getInstance().getAppPreferences().readIsFirstStartAndClear();
        mCamera = (CameraActivity) new AppStart().launch(AppStart.launcherIntent());
        mCamera.findViewById(R.id.sticker).performClick();
        // cell() returns null until the pager, its first page and the holder at this position all
        // exist, so the wait covers all three.
        Waits.until("the synced sticker panel", () -> cell(BG_PARTY) != null);
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void serverStickerDownloadsAppliesAndComesOffAgain() {
        assertEquals(R.drawable.icon_sticker_down, badge(FACE_STAR));
        // The tap starts the download and the load; run() keeps frames coming until the sticker is
        // drawn and the face hint is visible together.
        cell(FACE_STAR).performClick();
        // The face item waits for a face; the detector finds none, so the face hint shows.
        run("face_star on the preview", () -> "face_star".equals(drawn())
                && mCamera.findViewById(R.id.camera_overlay_face).getVisibility() == View.VISIBLE);
        assertTrue(cell(FACE_STAR).isActivated());
        assertEquals(EventHelper.EMPTY_BADGE, badge(FACE_STAR));

        // A second tap on the active cell takes the sticker off again.
        cell(FACE_STAR).performClick();
        run("no sticker on the preview", () -> drawn() == null);
        assertEquals(View.GONE, mCamera.findViewById(R.id.camera_overlay_face).getVisibility());
        assertFalse(cell(FACE_STAR).isActivated());
    }

    @Test
    public void seededStickerAppliesWithoutNetworkAndABrokenOneEndsItsLoadWithTheError() throws Exception {
        // The seeded sticker is on disk before the server stops, so the apply below needs no
        // network.
        Waits.until("the seeded files", () -> item("face_crown").isDownloaded());
        StandInServer.stop();
        cell(BG_CONFETTI).performClick();
        run("bg_confetti on the preview", () -> "bg_confetti".equals(drawn()));
        StickerFilter filter = ReflectionHelpers.getField(mCamera, "mStickerFilter");
        // The filter draws from the local path Realm records for the item.
        assertEquals(item("bg_confetti").getLocalPath(), filter.getSticker().getStickerPath());

        // Overwriting metadata.json with a lone brace makes the face_crown load fail with a JSON
        // parse error.
        Files.write(new File(item("face_crown").getLocalPath(), "metadata.json").toPath(), "{".getBytes());
        cell(FACE_CROWN).performClick();
        // The failure is logged under the tag Crashlytics; polling the shadow log finds the
        // JsonParseException there.
        Waits.until("the load's error report", () -> ShadowLog.getLogsForTag("Crashlytics").stream()
                .anyMatch(log -> log.throwable instanceof JsonParseException));
        // The failed load does not replace the sticker already on the preview.
        assertEquals("bg_confetti", drawn());
    }

    @Test
    public void anAnimatedStickerWhoseFramesLastNoTimeLeavesThePreviewRunning() throws Exception {
        Waits.until("the seeded files", () -> item("bg_confetti").isDownloaded());
        // Every frame of the sticker's animation lasts 0 ms: the duration (bytes 12-14 of each
        // ANMF chunk's payload) is zeroed in the installed file.
        File webp = new File(item("bg_confetti").getLocalPath(), "assets/confetti.webp");
        byte[] data = Files.readAllBytes(webp.toPath());
        ByteBuffer riff = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF chunks start after the 12-byte file header; each is an 8-byte header (type, then
        // little-endian size) plus the payload padded to an even length, so a 17-byte payload
        // moves at forward by 8 + 18 = 26.
        for (int at = 12; at < data.length; at += 8 + ((riff.getInt(at + 4) + 1) & ~1)) {
            if (new String(data, at, 4, StandardCharsets.US_ASCII).equals("ANMF")) {
                // The payload starts at at+8, so payload bytes 12 to 14 sit at at+20 to at+22.
                data[at + 20] = data[at + 21] = data[at + 22] = 0;
            }
        }
        Files.write(webp.toPath(), data);

        cell(BG_CONFETTI).performClick();
        run("bg_confetti on the preview", () -> "bg_confetti".equals(drawn()));
        // The preview goes on showing camera frames with it.
        showFrames(mCamera, 3);
    }

    @Test
    public void aStickerTakenOffBeforeThePreviewDrewItsDecodedItemsLeavesThePreviewBare() {
        Waits.until("the seeded files", () -> item("bg_confetti").isDownloaded());
        // The test lets the sticker's decode run; no camera frame comes while the looper's clock
        // stands still, so the decoded items wait for the GL thread.
        PausedExecutorService decodes = new PausedExecutorService();
        // AsyncTasks now queue on decodes instead of running, so the sticker's decode happens only
        // at runAll below.
        ShadowPausedAsyncTask.overrideExecutor(decodes);
        cell(BG_CONFETTI).performClick();
        // The executor is paused, so when the filter already names bg_confetti, its decode is
        // still queued.
        Waits.until("bg_confetti's decode", () -> {
            StickerFilter filter = ReflectionHelpers.getField(mCamera, "mStickerFilter");
            return filter != null && "bg_confetti".equals(filter.getSticker().getName());
        });
        decodes.runAll();
        // Restoring the default executor stops later AsyncTasks from piling up in the paused one.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // idle runs only messages due now; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();

        // Taken off again before any frame was drawn with it.
        cell(BG_CONFETTI).performClick();
        // Three frames now render; the filter must not draw the decoded items of a sticker that
        // was already taken off.
        showFrames(mCamera, 3);
        assertNull("a sticker drawn on the preview", drawn());
        assertFalse(cell(BG_CONFETTI).isActivated());
    }

    @Test
    public void eventStickerShowsItsPopupWhoseButtonAsksToLogIn() {
        assertEquals(R.drawable.icon_sticker_event, badge(BG_PARTY));
        cell(BG_PARTY).performClick();
        // The popup and the login question are found by the tags their fragments are added under.
        Waits.until("the event popup", () -> fragment("FRAGMENT_TAG_POPUP2") != null);
        // Tapping the event sticker records the event as applied in the app preferences.
        assertTrue(new EventModel(MainApplication.getInstance().getAppPreferences()).getAppliedEvent("profile").contains(7));

        fragment("FRAGMENT_TAG_POPUP2").getView().findViewById(R.id.event_popup2_image).performClick();
        Waits.until("the login question", () -> fragment("FRAGMENT_TAG_LOGIN") != null);
    }

    private View cell(int position) {
        ViewPager pager = mCamera.findViewById(R.id.pager_sticker);
        // The pager's first child is taken as the shown page; each step yields null while the
        // panel is not built yet, so callers can poll.
        RecyclerView page = pager == null || pager.getChildCount() == 0 ? null : (RecyclerView) pager.getChildAt(0);
        RecyclerView.ViewHolder holder = page == null ? null : page.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private int badge(int position) {
        // Reads the badge drawable held by the cell's data binding.
        return DataBindingUtil.<ItemListStickerBinding>getBinding(cell(position)).getBadgeResource();
    }

    private android.support.v4.app.Fragment fragment(String tag) {
        return mCamera.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Looks the row up by code in a fresh Realm instance, which is closed before the item is
     * returned.
     */
    public static StickerListItem item(String code) {
        Realm realm = Realm.getDefaultInstance();
        StickerListItem item = realm.where(StickerListItem.class).equalTo("code", code).findFirst();
        realm.close();
        return item;
    }

    /** The sticker the preview's StickerFilter draws, once its items are ready on the GL thread. */
    private String drawn() {
        StickerFilter filter = ReflectionHelpers.getField(mCamera, "mStickerFilter");
        // mStickerDrawingReady is read by reflection; a sticker set on the filter but not yet
        // ready counts as not drawn.
        return filter != null && (boolean) ReflectionHelpers.getField(filter, "mStickerDrawingReady")
                ? filter.getSticker().getName() : null;
    }

    /** Lets camera frames and delayed messages run until done holds. */
    private static void run(String what, BooleanSupplier done) {
        Waits.until(what, () -> {
            // Each poll moves the main looper's clock 33 ms, so timed frames and delayed messages
            // run before done is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            return done.getAsBoolean();
        });
    }
}
