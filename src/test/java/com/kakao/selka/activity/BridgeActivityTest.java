/*
 * Drives BridgeActivity under Robolectric, with the shots it shows held in the ProfileList
 * singleton. open() writes each shot as a blank JPEG in the cache directory and adds it to
 * ProfileList. It then builds the activity and waits until every page of the preview pager shows a
 * bitmap. Each click goes through click(), which settles the screen by running a second of looper
 * time and drawing the window twice. started() takes each recorded activity start in turn. The
 * tests cover the five-shot strip with delete and plus, rotation, the guide circle, saving,
 * sharing and moving on to the profile preview.
 */
package com.kakao.selka.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.kakao.selka.MainApplication;
import com.kakao.selka.R;
import com.kakao.selka.Waits;
import com.kakao.selka.bridge.ProfileList;
import com.kakao.selka.common.MediaInfo;
import com.kakao.selka.host.Devices;
import com.kakao.selka.preview.CircularBitmapDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BridgeActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ActivityController<BridgeActivity> mController;
    /**
     * Replaced after recreate(), since the controller then holds a new activity instance.
     */
    private BridgeActivity mBridge;

    @Before
    public void setUp() {
        Devices.install();
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // ProfileList outlives each test, so observers registered by earlier activities are
        // dropped before the list is cleared.
        ProfileList.getInstance().deleteObservers();
        ProfileList.getInstance().clear();
    }

    /** Hands the shots over as the camera does and opens the bridge once every page shows. */
    private void open(String... names) throws Exception {
        for (String name : names) {
            File file = new File(mApp.getCacheDir(), name + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // A blank 400 by 300 shot; its width of 400 is what the save test later finds in
                // MediaStore.
                Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Shots are added oldest first; with six added, the list keeps only the last five, as
            // the first test shows.
            ProfileList.getInstance().add(MediaInfo.create(MediaInfo.Type.IMAGE, file.getPath()));
        }
        // setup() takes the activity through create, start, resume and becoming visible before the
        // wait.
        mController = Robolectric.buildActivity(BridgeActivity.class, BridgeActivity.newInstance(mApp, 0, true)).setup();
        mBridge = mController.get();
        waitForThePages();
    }

    private void waitForThePages() {
        ViewPager pager = pager();
        // Counts the pager children whose image already holds a BitmapDrawable; the wait ends only
        // when that count matches the number of shots.
        Waits.until("the pages", () -> {
            int shown = 0;
            for (int i = 0; i < pager.getChildCount(); i++) {
                ImageView image = (ImageView) pager.getChildAt(i).findViewById(R.id.media_preview_image);
                shown += image.getDrawable() instanceof BitmapDrawable ? 1 : 0;
            }
            return shown == ProfileList.getInstance().size();
        });
        settle();
    }

    /** Lets animations run out and draws two frames, which is when a pager ends its scroll. */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = mBridge.getWindow().getDecorView();
        // Sized to the decor view, which must already be laid out, because Bitmap.createBitmap
        // throws on a zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        root.draw(canvas);
        root.draw(canvas);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(View view) {
        view.performClick();
        settle();
    }

    private void click(int id) {
        click(mBridge.findViewById(id));
    }

    private ViewPager pager() {
        return (ViewPager) mBridge.findViewById(R.id.bridge_preview);
    }

    private View row(int position, int id) {
        RecyclerView list = (RecyclerView) mBridge.findViewById(R.id.bridge_profile_list);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so asking
        // for such a row throws a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static String name(int position) {
        // Reads the shot's file name from ProfileList, so it follows the list order rather than
        // the pager's.
        return new File(ProfileList.getInstance().get(position).getPath()).getName();
    }

    private Intent started() {
        Waits.until("an activity", () -> shadowOf(mApp).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the start it returns, so each call yields the next start
        // in order.
        return shadowOf(mApp).getNextStartedActivity();
    }

    /** The shot goes to the app as external-cache/cheez.jpg. */
    private void assertSent(Intent send, String packageName) {
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // This is null for the intent inside the chooser, which names no package.
        assertEquals(packageName, send.getPackage());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.fromFile(new File(mApp.getExternalCacheDir(), "cheez.jpg")), stream);
        // The file must already exist on disk when the intent is checked.
        assertTrue(new File(stream.getPath()).isFile());
    }

    @Test
    public void listStripKeepsFiveSelectsDeletesAndPlusGoesBackToTheCamera() throws Exception {
        // Six shots: a is dropped, leaving b to f. f, the newest, is shown at position 4, and that
        // full row has no plus.
        open("a", "b", "c", "d", "e", "f");
        assertEquals(5, pager().getAdapter().getCount());
        assertEquals("b.jpg", name(0));
        assertEquals(4, pager().getCurrentItem());
        assertEquals(View.GONE, row(4, R.id.plus).getVisibility());

        click(row(1, R.id.thumbnail));
        assertEquals(1, pager().getCurrentItem());
        // Deleting c at position 1 leaves b, d, e and f, so d moves up to position 1.
        click(row(1, R.id.delete));
        assertEquals(4, pager().getAdapter().getCount());
        assertEquals("d.jpg", name(1));

        // Deleting the newest selects the one before it, which can be turned.
        click(row(3, R.id.thumbnail));
        click(row(3, R.id.delete));
        // Deleting f at position 3 leaves b, d and e, with e shown at position 2.
        assertEquals(2, pager().getCurrentItem());
        assertEquals(View.VISIBLE, row(2, R.id.delete).getVisibility());
        assertEquals(View.VISIBLE, mBridge.findViewById(R.id.bridge_btn_rotate).getVisibility());

        // Row 3 sits after the three shots, and its plus finishes the bridge.
        click(row(3, R.id.plus));
        assertTrue(mBridge.isFinishing());
    }

    @Test
    public void afterTheScreenIsRecreatedDeletingAShotShowsTheRest() throws Exception {
        open("a", "b", "c");
        // recreate() destroys the activity and builds a new one, so the field and the pages must
        // be fetched again.
        mController.recreate();
        mBridge = mController.get();
        waitForThePages();

        click(row(1, R.id.thumbnail));
        // Deleting b from a, b and c leaves a and c.
        click(row(1, R.id.delete));
        assertEquals(2, pager().getAdapter().getCount());
        assertEquals("a.jpg", name(0));
        assertEquals("c.jpg", name(1));
        waitForThePages();
        // After the pages settle, only two remain in the pager, and c, the later shot, is shown.
        assertEquals(2, pager().getChildCount());
        assertEquals(1, pager().getCurrentItem());
    }

    @Test
    public void rotateTurnsTheShownShotAndItsThumbnail() throws Exception {
        open("a", "b");
        // Only the shown shot, the newest at position 1, turns by 90; the other stays at 0.
        click(R.id.bridge_btn_rotate);
        assertEquals(90, ProfileList.getInstance().get(1).getRotation());
        assertEquals(0, ProfileList.getInstance().get(0).getRotation());
        ImageView thumbnail = (ImageView) row(1, R.id.thumbnail);
        // The thumbnail is redrawn later, so the wait ends only when its drawable is a
        // CircularBitmapDrawable at orientation 90.
        Waits.until("the turned thumbnail", () -> thumbnail.getDrawable() instanceof CircularBitmapDrawable
                && ((CircularBitmapDrawable) thumbnail.getDrawable()).getOrientation() == 90);
    }

    @Test
    public void guideTogglesTheCircle() throws Exception {
        open("a");
        View circle = mBridge.findViewById(R.id.profile_overlay);
        assertEquals(View.VISIBLE, circle.getVisibility());
        click(R.id.bridge_btn_guide);
        // INVISIBLE rather than GONE, so the circle keeps its place in the layout while hidden.
        assertEquals(View.INVISIBLE, circle.getVisibility());
        click(R.id.bridge_btn_guide);
        assertEquals(View.VISIBLE, circle.getVisibility());
    }

    @Test
    public void saveWritesToPicturesCheezWithAMediaStoreRowAndShowsTheBadge() throws Exception {
        open("a");
        View badge = mBridge.findViewById(R.id.bridge_save_complete);
        click(R.id.bridge_btn_save);
        // The badge pops up, stays a second and fades out (to alpha 0, where it started at 1).
        Waits.until("the saved badge", () -> badge.getAlpha() == 0f && badge.getVisibility() == View.GONE);

        // Exactly one file is expected: the save writes one JPEG into the public cheez directory.
        File[] saved = new File(MainApplication.getInstance().getExternalStoragePublicCheezDirectory()).listFiles();
        assertEquals(1, saved.length);
        // The name must be cheez_, eight digits, an underscore, six digits and .jpg.
        assertTrue(saved[0].getName(), saved[0].getName().matches("cheez_\\d{8}_\\d{6}\\.jpg"));
        assertEquals("CHEEZ", new ExifInterface(saved[0].getPath()).getAttribute(ExifInterface.TAG_SOFTWARE));
        // Looks up the MediaStore row by the file path in the DATA column; its width must be the
        // source's 400.
        try (Cursor row = mApp.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.WIDTH}, MediaStore.Images.Media.DATA + " = ?",
                new String[] {saved[0].getPath()}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(400, row.getInt(0));
        }
    }

    @Test
    @Config(qualifiers = "in")
    public void shareSendsTheShotToEachAppOrOpensItsStorePage() throws Exception {
        open("a");
        // With no sharing apps installed, the share button opens a chooser around a SEND intent
        // that names no package.
        click(R.id.bridge_btn_share);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertSent(chooser.getParcelableExtra(Intent.EXTRA_INTENT), null);

        click(R.id.bridge_btn_share_talk);
        // The share button for an app that is not installed opens that app's store page on the web
        // instead.
        assertEquals("https://play.google.com/store/apps/details?id=com.kakao.talk", started().getDataString());
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        // Once the store app resolves the market intent for the second package, that package's
        // button opens the market link instead of a web page.
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.path")), store);
        assertEquals(View.VISIBLE, mBridge.findViewById(R.id.sharePath).getVisibility());
        click(R.id.sharePath);
        assertEquals("market://details?id=com.path", started().getDataString());

        String[] apps = {"com.kakao.talk", "com.path", "com.facebook.katana", "com.instagram.android", "com.kakao.story"};
        int[] buttons = {R.id.bridge_btn_share_talk, R.id.sharePath,
                R.id.bridge_share_facebook, R.id.bridge_share_instagram, R.id.bridge_share_story};
        // With all five packages installed, each button sends the shot straight to its own
        // package.
        for (String app : apps) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(mApp.getPackageManager()).installPackage(info);
        }
        for (int i = 0; i < apps.length; i++) {
            View screen = mBridge.getWindow().getDecorView();
            // The first two buttons are on the screen itself. The last three sit in the share
            // dialog, which is found by its fragment tag once the share button has opened it.
            if (i >= 2) {
                click(R.id.bridge_btn_share);
                screen = ((DialogFragment) mBridge.getSupportFragmentManager().findFragmentByTag("fragment tag share")).getView();
            }
            click(screen.findViewById(buttons[i]));
            assertSent(started(), apps[i]);
        }
    }

    @Test
    public void nextOpensTheProfilePreviewOnTheShownShot() throws Exception {
        open("a", "b");
        // Selects the older shot, so the preview must receive the shown shot rather than the
        // newest one.
        click(row(0, R.id.thumbnail));
        click(R.id.bridge_btn_next);
        Intent next = started();
        assertEquals(PreviewProfileActivity.class.getName(), next.getComponent().getClassName());
        MediaInfo shot = next.getParcelableExtra(PreviewProfileActivity.EXTRA_MEDIA_INFO);
        assertEquals(ProfileList.getInstance().get(0).getPath(), shot.getPath());
    }
}
