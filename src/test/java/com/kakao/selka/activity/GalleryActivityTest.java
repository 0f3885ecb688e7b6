/*
 * Drives the gallery screen end to end under Robolectric. Each test writes JPEGs into DCIM folders
 * and registers them in the media store, then starts the app twice through AppStart to reach the
 * camera screen. It clicks the album button and follows the activity that click started. The
 * helpers read the grid adapter's data by reflection, pick rows in the album dropdown and send
 * touch events through the window, idling the main looper after each step. Tests that need a
 * server answer delayed hold the StandInServer's monitor while they act, and setUp/tearDown reset
 * the server, the filter engine and the shared ProfileList around every test.
 */
package com.kakao.selka.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.kakao.fotolab.corinne.FilterEngine;
import com.kakao.selka.Accounts;
import com.kakao.selka.R;
import com.kakao.selka.Waits;
import com.kakao.selka.bridge.ProfileList;
import com.kakao.selka.common.AppStorage;
import com.kakao.selka.databinding.ViewGalleryFolderDropdownBinding;
import com.kakao.selka.gallery.MediaStoreData;
import com.kakao.selka.host.AppStart;
import com.kakao.selka.host.Devices;
import com.kakao.selka.host.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The gallery, opened by the camera screen's album button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class GalleryActivityTest {
    /**
     * One AppStart per test; its shown list collects the simple names of the activities it
     * launched or followed, which the tests compare against expected screen orders.
     */
    private final AppStart mStart = new AppStart();
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        // The reference is kept so tests can lock on the server and edit its users map.
        mServer = StandInServer.start();
        Devices.install();
        // ProfileList is a singleton shared across tests; clearing it keeps an earlier test's pick
        // from being read as index 0 in the bridge assertion.
        ProfileList.getInstance().clear();
    }

    @After
    public void tearDown() {
        // Stopping the server and destroying the filter engine after every test lets the next test
        // start from fresh global state.
        StandInServer.stop();
        FilterEngine.destroy();
    }

    /** Writes a JPEG into the folder and adds it to the media store as the app's AppStorage does. */
    public static File photo(File folder, String name, long dateTaken) throws Exception {
        // mkdirs returns false when the folder already exists, which is harmless here because
        // several photos share one folder.
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 64x48 bitmap compressed at JPEG quality 90; the size matches the 64 and 48
            // passed to addImage below.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // dateTaken sets the grid order: the tests expect newest first, so photos dated 1000, 2000
        // and 3000 are listed as 3000, 2000, 1000.
        AppStorage.addImage(RuntimeEnvironment.getApplication().getContentResolver(), file.getPath(),
                (int) file.length(), name, "image/jpeg", dateTaken, 0, 64, 48, 0, 0);
        return file;
    }

    /**
     * The folder name becomes the album's name in the dropdown; for example, one photo in
     * dcim("Screenshots") shows as "Screenshots 1".
     */
    public static File dcim(String folder) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folder);
    }

    /** The camera screen from a later start; signed up in between if asked. */
    private CameraActivity openCamera(boolean loggedIn) throws Exception {
        // The first start is made only so that the second one, after an optional sign-up in
        // between, is a later start that lands on the camera screen.
        mStart.launch(AppStart.launcherIntent());
        if (loggedIn) {
            Accounts.signUp("amy");
        }
        CameraActivity camera = (CameraActivity) mStart.launch(AppStart.launcherIntent());
        // Album clicks are sent only after the shutter has been enabled, which the wait treats as
        // the preview being up.
        Waits.until("the preview", () -> camera.findViewById(R.id.shutter).isEnabled());
        // Cleared so that shown lists only what opens from the gallery onward; right after
        // openGallery it is exactly [GalleryActivity].
        mStart.shown.clear();
        return camera;
    }

    private GalleryActivity openGallery(CameraActivity camera) throws Exception {
        // follow returns the activity the click started, and the cast fails the test if the album
        // button opened anything else.
        CameraScreenTest.click(camera.findViewById(R.id.album));
        return (GalleryActivity) mStart.follow();
    }

    private static void idle() {
        // Runs the main looper's queued and delayed tasks for 500 ms of virtual time, so posted UI
        // work finishes before the next read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Opens the album list and picks the row at index. */
    private static void chooseAlbum(GalleryActivity gallery, int index) {
        // Clicking the selected-album title opens the dropdown; the idle lets it lay out its rows
        // before the children are read.
        gallery.findViewById(R.id.selectedAlbum).performClick();
        idle();
        RecyclerView albumList = (RecyclerView) gallery.findViewById(R.id.albumList);
        // index counts laid-out children, not adapter positions; row 0 is "All photos" and the
        // folders follow in the order shown.
        ViewGalleryFolderDropdownBinding row = DataBindingUtil.getBinding(albumList.getChildAt(index));
        ((View) row.name.getParent()).performClick();
        // The second idle lets the selection's click handling run before the caller waits on the
        // grid.
        idle();
    }

    /** A finger's tap on the view's middle, through the whole window. */
    private static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates of the centre; for example, a 90x90 cell at (0, 120) gives x 45 and y
        // 165.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        // Dispatching from the root passes the touch through every view that overlaps the cell,
        // such as the hidden album list, unlike performClick on the cell.
        View window = view.getRootView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down at the same point, so together they read as a tap, not
        // a drag.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** "name count" of each album row shown. */
    private static List<String> albums(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGalleryFolderDropdownBinding row = DataBindingUtil.getBinding(list.getChildAt(i));
            // Name and count are joined by one space, giving strings such as "Camera 2".
            rows.add(row.name.getText() + " " + row.count.getText());
        }
        return rows;
    }

    /** The fragment's grid, which takes the id of the <fragment> that holds it. */
    private static RecyclerView grid(Activity gallery) {
        return (RecyclerView) gallery.findViewById(R.id.galleryList);
    }

    private static List<String> paths(RecyclerView grid) {
        // Reads the adapter's private mData by reflection; its order matches the grid positions,
        // and the profile tests show a null path at 0 while a profile tile has no image.
        List<MediaStoreData> data = ReflectionHelpers.getField(grid.getAdapter(), "mData");
        List<String> paths = new ArrayList<>();
        for (MediaStoreData d : data) {
            paths.add(d.path);
        }
        return paths;
    }

    @Test
    public void albumButtonListsAlbumsAndAChosenAlbumFiltersTheGridWhosePhotoOpensOnTheBridge() throws Exception {
        // Dates 1000 < 2000 < 3000 across two folders give a known newest-first order for "All
        // photos".
        File older = photo(dcim("Camera"), "a.jpg", 1000);
        File shot = photo(dcim("Screenshots"), "s.jpg", 2000);
        File newest = photo(dcim("Camera"), "b.jpg", 3000);
        GalleryActivity gallery = openGallery(openCamera(false));
        assertEquals(Arrays.asList("GalleryActivity"), mStart.shown);

        RecyclerView albumList = (RecyclerView) gallery.findViewById(R.id.albumList);
        RecyclerView photos = grid(gallery);
        // Both lists fill in the background; three albums means the "All photos" row plus Camera
        // and Screenshots.
        Waits.until("the albums and photos", () -> albumList.getAdapter().getItemCount() == 3
                && photos.getAdapter().getItemCount() == 3);
        // Under the 360dp-wide configuration the grid has 4 columns.
        assertEquals(4, ((GridLayoutManager) photos.getLayoutManager()).getSpanCount());
        assertEquals(Arrays.asList(newest.getPath(), shot.getPath(), older.getPath()), paths(photos));

        gallery.findViewById(R.id.selectedAlbum).performClick();
        idle();
        // isShown needs the list and all its ancestors to be visible, so this checks that the
        // dropdown really opened.
        assertTrue(albumList.isShown());
        assertEquals(Arrays.asList("All photos 3", "Camera 2", "Screenshots 1"), albums(albumList));
        // With the dropdown open, back must only close it and leave the activity unfinished.
        gallery.onBackPressed();
        idle();
        assertFalse(gallery.isFinishing());

        // Row 2 is Screenshots, per the row order asserted above.
        chooseAlbum(gallery, 2);
        Waits.until("the Screenshots album", () -> photos.getAdapter().getItemCount() == 1);
        assertEquals("Screenshots", ((TextView) gallery.findViewById(R.id.selectedAlbum)).getText().toString());
        assertEquals(Arrays.asList(shot.getPath()), paths(photos));

        // the hidden album list above it lets the tap through
        tap(photos.getChildAt(0));
        // The tap started the bridge, and the chosen photo is now first in ProfileList.
        Activity bridge = mStart.follow();
        assertEquals(Arrays.asList("GalleryActivity", "BridgeActivity"), mStart.shown);
        assertEquals(shot.getPath(), ProfileList.getInstance().get(0).getPath());
        ImageView page = (ImageView) bridge.findViewById(R.id.media_preview_image);
        // The bridge loads the image in the background; a BitmapDrawable appears once the file has
        // been decoded.
        Waits.until("the photo on the bridge", () -> page.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void loggedInTheAllAlbumStartsWithTheTalkProfileWhichOpensTheProfilePreview() throws Exception {
        // Logged in, the two photos plus the profile tile make three items.
        photo(dcim("Camera"), "a.jpg", 1000);
        photo(dcim("Screenshots"), "s.jpg", 2000);
        GalleryActivity gallery = openGallery(openCamera(true));
        RecyclerView photos = grid(gallery);
        // The tile can appear before its path is filled in, so the wait also needs a non-null
        // first path.
        Waits.until("the profile and photos", () -> photos.getAdapter().getItemCount() == 3
                && paths(photos).get(0) != null);
        // The tile's path points at the downloaded profile image, whose file name carries its
        // 640x640 size.
        assertTrue(paths(photos).get(0), paths(photos).get(0).endsWith("/profile_640x640_s.jpg"));
        idle();
        // After the idle lays the cell out, the first cell carries a foreground drawable that
        // marks it as the profile tile.
        assertNotNull(((FrameLayout) photos.getChildAt(0)).getForeground());

        // only "all" has it
        chooseAlbum(gallery, 1);
        // One item, not two: the chosen folder holds a single photo and has no profile tile.
        Waits.until("the Screenshots album", () -> photos.getAdapter().getItemCount() == 1);
        chooseAlbum(gallery, 0);
        // Back on "All photos" the count returns to 3, so the tile is added again for that album.
        Waits.until("all photos", () -> photos.getAdapter().getItemCount() == 3);

        // Clicking the profile tile opens the profile preview instead of the bridge.
        photos.getChildAt(0).performClick();
        assertTrue(mStart.follow() instanceof PreviewProfileActivity);
        assertEquals(Arrays.asList("GalleryActivity", "PreviewProfileActivity"), mStart.shown);
    }

    @Test
    public void aProfileThatCannotBeHadLeavesOnlyThePhotosWithAnErrorToast() throws Exception {
        photo(dcim("Camera"), "a.jpg", 1000);
        CameraActivity camera = openCamera(true);
        // Users are edited while holding the server's monitor, as every test in this file does.
        synchronized (mServer) {
            // With no users left, the profile request fails, which produces the toast below.
            mServer.users.clear();
        }
        // Reset so that the latest toast can only come from the gallery opened next.
        ShadowToast.reset();
        RecyclerView photos = grid(openGallery(camera));
        Waits.until("the error", () -> ShadowToast.getLatestToast() != null);
        assertEquals("No user for this account", ShadowToast.getTextOfLatestToast());
        // The failure removes the tile, leaving the one photo, and that item has a real path.
        Waits.until("the photos", () -> photos.getAdapter().getItemCount() == 1);
        assertNotNull(paths(photos).get(0));
    }

    @Test
    public void aProfileThatFailsWhileAnAlbumIsShownLeavesAllOfTheAlbumsPhotos() throws Exception {
        File older = photo(dcim("Camera"), "a.jpg", 1000);
        photo(dcim("Screenshots"), "s.jpg", 2000);
        File newest = photo(dcim("Camera"), "b.jpg", 3000);
        CameraActivity camera = openCamera(true);
        ShadowToast.reset();
        RecyclerView photos;
        // the server holds the profile request while the Camera album is chosen, then has no user
        synchronized (mServer) {
            // Opened while the lock is held, so the profile answer cannot arrive yet.
            GalleryActivity gallery = openGallery(camera);
            photos = grid(gallery);
            // Four items: a profile tile still waiting for its answer, plus the three photos.
            Waits.until("the profile tile and photos", () -> grid(gallery).getAdapter().getItemCount() == 4);
            chooseAlbum(gallery, 1);
            assertEquals("Camera", ((TextView) gallery.findViewById(R.id.selectedAlbum)).getText().toString());
            // Camera holds two photos and no tile.
            Waits.until("the Camera album", () -> grid(gallery).getAdapter().getItemCount() == 2);
            // Users are cleared before the lock is released, so the held request finds no user
            // once it goes on.
            mServer.users.clear();
        }
        Waits.until("the error", () -> ShadowToast.getLatestToast() != null);
        assertEquals("No user for this account", ShadowToast.getTextOfLatestToast());
        // The failure must not take a photo out of the album on screen: both Camera photos remain,
        // newest first.
        assertEquals(Arrays.asList(newest.getPath(), older.getPath()), paths(photos));
    }

    @Test
    public void tappingAProfileTileWhoseImageHasNotComeAsksForTheProfileAgain() throws Exception {
        photo(dcim("Camera"), "a.jpg", 1000);
        CameraActivity camera = openCamera(true);
        // the messenger first answers with a profile URL the app cannot take apart ("-" in the key);
        // the server holds that answer until the grid is watched for the tile's redraw
        List<Integer> redrawn = new ArrayList<>();
        RecyclerView photos;
        synchronized (mServer) {
            // Set under the lock before the gallery asks, so the first profile answer carries this
            // path.
            mServer.users.get("amy").profileImagePath = "/no-key/profile.jpg";
            photos = grid(openGallery(camera));
            // Registered before the lock is released, so the change at position 0 cannot be
            // missed.
            photos.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeChanged(int start, int count) {
                    redrawn.add(start);
                }
            });
        }
        // An item change at position 0 means the tile was redrawn after the unusable answer.
        Waits.until("the unusable profile answer", () -> redrawn.contains(0));
        idle();
        // The tile stays: one photo plus the tile makes 2, with a null path at position 0.
        assertEquals(2, photos.getAdapter().getItemCount());
        assertNull(paths(photos).get(0));

        synchronized (mServer) {
            // Clearing the path lets the next profile request succeed, as the assertions below
            // show.
            mServer.users.get("amy").profileImagePath = null;
        }
        // Clicking a tile that has no image asks for the profile again instead of opening the
        // preview.
        photos.getChildAt(0).performClick();
        Waits.until("the profile again", () -> paths(photos).get(0) != null);
        assertTrue(paths(photos).get(0), paths(photos).get(0).endsWith("/profile_640x640_s.jpg"));
    }

    @Test
    public void refusedStoragePermissionOpensNoGalleryAndClosesOneThatAsks() throws Exception {
        CameraActivity camera = openCamera(false);
        // With start.permissions set to "deny", permission requests in this run are refused, as
        // the assertions below show.
        System.setProperty("start.permissions", "deny");
        try {
            CameraScreenTest.click(camera.findViewById(R.id.album));
            // Nothing was started: the camera keeps the gallery closed and shows the
            // need-permission toast.
            assertNull(mStart.follow());
            assertEquals(camera.getString(R.string.common_need_permission), ShadowToast.getTextOfLatestToast());

            // without the permission the gallery asks for it itself, and a refusal closes it
            Activity gallery = mStart.launch(new Intent(camera, GalleryActivity.class));
            assertEquals(Arrays.asList("GalleryActivity"), mStart.shown);
            assertTrue(gallery.isFinishing());
            // The refusal makes the gallery finish with RESULT_CANCELED.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(gallery).getResultCode());
        } finally {
            // Cleared in finally, so a failed assertion cannot leave later tests with refused
            // permissions.
            System.clearProperty("start.permissions");
        }
    }
}
