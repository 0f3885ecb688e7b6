/*
 * Tests the profile preview, built from a photo or from the account's own profile, together with
 * its con strip and full con list, the crop editor, the confirm button that logs in or applies,
 * and the profilecon link. Each test signs up an account on the StandInServer, builds activities
 * with Robolectric, waits for the con strip, then drives views directly. Results are handed back
 * with receiveResult and checked against what the server stored: the upload's image and text, and
 * the user's profile path, circle item and missions. Holding the server's monitor delays its
 * answers, which one test uses to catch the screen while an upload is pending.
 */
package com.kakao.selka.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kakao.selka.Accounts;
import com.kakao.selka.R;
import com.kakao.selka.V;
import com.kakao.selka.Waits;
import com.kakao.selka.bridge.ProfileList;
import com.kakao.selka.common.MediaInfo;
import com.kakao.selka.edit.EditProfileWrapper;
import com.kakao.selka.host.AppStart;
import com.kakao.selka.host.StandInServer;
import com.kakao.selka.host.StandInServer.User;
import com.kakao.selka.manager.ServiceManager;
import com.kakao.selka.manager.UserManager;
import com.kakao.selka.preview.ProfileCon.ProfileCon;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/** The profile preview, its cons, the edit screen, apply and the profile-con link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewProfileActivityTest {
    /**
     * Used to build intents and to reach system services such as connectivity.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = StandInServer.start();
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    private User signUp(String account) {
        Accounts.signUp(account);
        // Returns the server's record for the account, which tests read after applying.
        return mServer.users.get(account);
    }

    /** 800x600, red on its left half, blue on its right. */
    private static MediaInfo photo() throws Exception {
        Bitmap b = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        // Blue fill first; red is then drawn only inside the left 400 columns, so a pixel's colour
        // shows which half of the photo it came from.
        b.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(b);
        canvas.clipRect(0, 0, 400, 600);
        canvas.drawColor(Color.RED);
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Saved as JPEG at quality 95, so colours are close to pure but not exact, hence the
            // thresholds in the rotation test.
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return MediaInfo.create(MediaInfo.Type.IMAGE, f.getPath());
    }

    private static ProfileCon con(String code) {
        // The first con with the code from the default Realm, or null while the cons are not yet
        // stored.
        return Realm.getDefaultInstance().where(ProfileCon.class).equalTo("code", code).findFirst();
    }

    /** Waits for the con strip and, when logged in, the Talk profile. */
    private static PreviewProfileActivity ready(Activity activity) {
        PreviewProfileActivity preview = (PreviewProfileActivity) activity;
        // Ready means the pager has a page, con_party is stored, and, when logged in, the profile
        // field is set; logged-out screens skip that last check.
        Waits.until("the con strip", () -> ((ViewPager) preview.findViewById(R.id.pager_con)).getChildCount() > 0
                && con("con_party") != null && (!UserManager.isLoginned() || preview.mTalkProfile != null));
        return preview;
    }

    private PreviewProfileActivity open(Intent intent) {
        return ready(Robolectric.buildActivity(PreviewProfileActivity.class, intent).setup().get());
    }

    private static void tapCon(Activity a, int index) {
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager_con);
        ((RecyclerView) pager.getChildAt(pager.getCurrentItem())).findViewHolderForAdapterPosition(index).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditActivity edit(Intent intent) {
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        Waits.until("the editor", () -> editor.findViewById(R.id.edit_ok).isEnabled());
        return editor;
    }

    /** One pointer per x, y pair. */
    private static void touch(View v, int action, float... xy) {
        // One pointer per pair, so (140, 100, 240, 100) gives two pointers.
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < at.length; i++) {
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // Pointer ids are 0 and 1, so at most two pairs may be passed; x and y precision are 1 and
        // every other field is 0.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at.length, new int[] {0, 1}, at, 0, 1, 1, 0, 0, 0, 0));
    }

    private static void confirm(Activity a) {
        a.findViewById(R.id.preview_btn_confirm).performClick();
    }

    private static String confirmText(Activity a) {
        return ((TextView) a.findViewById(R.id.preview_btn_confirm)).getText().toString();
    }

    @Test
    public void fromTheBridgeALoggedInUserPicksAConEditsTheCropAndApplies() throws Exception {
        User amy = signUp("amy");
        // The photo placed in ProfileList is what the bridge passes on to the preview.
        ProfileList.getInstance().add(photo());
        BridgeActivity bridge = Robolectric.buildActivity(BridgeActivity.class, BridgeActivity.newInstance(mApp, false)).setup().get();
        // Next starts the preview, whose intent is then built into a real activity.
        bridge.findViewById(R.id.bridge_btn_next).performClick();
        PreviewProfileActivity preview = open(shadowOf(bridge).getNextStartedActivity());
        assertNotNull(((ImageView) preview.findViewById(R.id.media_preview_image)).getDrawable());

        // con_moon has no files until it is tapped.
        assertTrue(con("con_moon").isLocalPathEmpty());
        tapCon(preview, 2);
        // Position 2 in the strip is con_moon, and tapping it downloads its files.
        Waits.until("con_moon's files", () -> con("con_moon").isValidFile());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.preview_front_profilecon).getVisibility());

        // Clicking the content opens the editor for a result.
        preview.findViewById(R.id.preview_profile_content).performClick();
        Intent edit = shadowOf(preview).getNextStartedActivityForResult().intent;
        EditActivity editor = edit(edit);
        View wrapper = editor.findViewById(R.id.edit_profile_wrapper);
        // A 40 px drag to the right moves the crop.
        touch(wrapper, MotionEvent.ACTION_DOWN, 100, 100);
        touch(wrapper, MotionEvent.ACTION_MOVE, 140, 100);
        touch(wrapper, MotionEvent.ACTION_UP, 140, 100);
        editor.findViewById(R.id.edit_ok).performClick();
        Intent result = shadowOf(editor).getResultIntent();
        // Hands the editor's result back as if the editor had returned.
        shadowOf(preview).receiveResult(edit, Activity.RESULT_OK, result);

        confirm(preview);
        // Both the uploaded path and the chosen con must be set.
        Waits.until("the applied profile", () -> amy.profileImagePath != null && "con_moon".equals(amy.circleItem));
        StandInServer.Upload upload = mServer.uploads.values().iterator().next();
        // The profile path is built from the upload's access key.
        assertEquals("/" + upload.accessKey + "/cheez_profile.jpg", amy.profileImagePath);
        // The upload text is four colon-separated numbers whose third must equal the crop's left
        // edge, which the drag has pushed below 151.
        int left = (int) EditActivity.getResultMediaInfo(result).getCropRect().left;
        assertTrue(left < 151);
        assertEquals("498:498:" + left + ":51", upload.text);
    }

    @Test
    public void theEditScreenDragsPinchesAndRotatesOnOkAndClosingCancels() throws Exception {
        MediaInfo photo = photo();
        // The starting crop, for comparing the width after the pinch.
        RectF start = photo.getCropRect();
        EditActivity editor = edit(EditActivity.newInstance(mApp, photo));
        EditProfileWrapper wrapper = (EditProfileWrapper) editor.findViewById(R.id.edit_profile_wrapper);
        touch(wrapper, MotionEvent.ACTION_DOWN, 140, 100);
        // Pointer index 1 shifted into the action's high bits marks the second finger as the one
        // going down or up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(wrapper, MotionEvent.ACTION_POINTER_DOWN | second, 140, 100, 240, 100);
        // The fingers go from 100 px apart to 200 px apart, doubling the spread, so the crop's
        // width is expected to halve within 2 px.
        touch(wrapper, MotionEvent.ACTION_MOVE, 90, 100, 290, 100);
        touch(wrapper, MotionEvent.ACTION_POINTER_UP | second, 90, 100, 290, 100);
        touch(wrapper, MotionEvent.ACTION_UP, 90, 100);
        editor.findViewById(R.id.edit_rotate).performClick();
        // Runs one second of looper time before OK, so the rotation is applied before the result
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        editor.findViewById(R.id.edit_ok).performClick();
        MediaInfo result = EditActivity.getResultMediaInfo(shadowOf(editor).getResultIntent());
        assertEquals(90, result.getRotation());
        assertEquals(start.width() / 2, result.getCropRect().width(), 2f);

        EditActivity closed = edit(EditActivity.newInstance(mApp, photo));
        // Closing gives RESULT_CANCELED and no result.
        closed.findViewById(R.id.edit_close).performClick();
        assertTrue(closed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());
    }

    @Test
    public void theProfileButtonShowsTheTalkProfileWithTheConBehindOrNone() {
        signUp("bea");
        // A null photo makes the preview show the account's profile.
        PreviewProfileActivity preview = open(PreviewProfileActivity.newInstance(mApp, null));
        Waits.until("the background", () -> ((ImageView) preview.findViewById(R.id.preview_bg)).getDrawable() != null);
        // The status message comes from bea's server record.
        assertEquals("Hello from bea", ((TextView) preview.findViewById(R.id.preview_status_message)).getText().toString());

        ImageView behind = (ImageView) preview.findViewById(R.id.preview_background_profilecon);
        tapCon(preview, 1);
        // Position 1 is con_sunny, drawn behind the account's profile.
        Waits.until("con_sunny behind the profile", () -> behind.getDrawable() != null);
        // With the account's profile shown, the con goes behind it, not in front.
        assertEquals(View.GONE, preview.findViewById(R.id.preview_front_profilecon).getVisibility());
        // Tapping the same con again deselects it and hides the background con.
        tapCon(preview, 1);
        assertEquals(View.GONE, behind.getVisibility());
    }

    @Test
    public void theFullListPicksAnEventConWhoseMissionIsCompletedOnApply() {
        User cal = signUp("cal");
        AtomicReference<Object> synced = new AtomicReference<>();
        // synced becomes "ok" on completion or holds the error, so the wait ends either way.
        ServiceManager.syncApp().subscribe(() -> synced.set("ok"), synced::set);
        Waits.until("the app sync", () -> synced.get() != null);
        PreviewProfileActivity preview = open(PreviewProfileActivity.newInstance(mApp, null));

        preview.findViewById(R.id.preview_btn_con_list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment list = (DialogFragment) preview.getSupportFragmentManager().findFragmentByTag(PreviewProfileActivity.TAG_CON_FULLLIST);
        RecyclerView grid = (RecyclerView) list.getDialog().findViewById(R.id.con_list_grid);
        // Position 4 in the full list is con_party, per the wait below.
        grid.findViewHolderForAdapterPosition(4).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Picking this con shows a popup.
        assertNotNull(preview.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_POPUP"));
        Waits.until("con_party's files", () -> con("con_party").isValidFile());
        View cell = grid.findViewHolderForAdapterPosition(4).itemView;
        assertTrue(cell.findViewById(R.id.wrapper).isActivated());
        // Once the files arrive, the thumbnail is no longer a GradientDrawable.
        assertFalse(((ImageView) cell.findViewById(R.id.thumbnail)).getDrawable() instanceof GradientDrawable);
        list.getDialog().findViewById(R.id.con_list_close).performClick();

        confirm(preview);
        // Applying the event con completes mission 7 on the server.
        Waits.until("the mission", () -> cal.missions.contains(7));
        assertEquals("con_party", cal.circleItem);
    }

    @Test
    public void theConfirmButtonLogsInOrApplies() {
        ActivityController<PreviewProfileActivity> controller = Robolectric.buildActivity(PreviewProfileActivity.class,
                PreviewProfileActivity.newInstance(mApp, null)).setup();
        PreviewProfileActivity preview = ready(controller.get());
        // Logged out, the button reads "Log in" and opens the login screen for a result.
        assertEquals("Log in", confirmText(preview));
        confirm(preview);
        Intent login = shadowOf(preview).getNextStartedActivityForResult().intent;
        assertEquals(KakaoLoginActivity.class.getName(), login.getComponent().getClassName());

        signUp("dan");
        // Returning OK after signing up switches the button to "Apply"; ready waits for the
        // profile again.
        shadowOf(preview).receiveResult(login, Activity.RESULT_OK, null);
        ready(preview);
        assertEquals("Apply", confirmText(preview));

        ConnectivityManager cm = mApp.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Removing the active network and cycling pause/resume makes the screen recheck its state
        // offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        controller.pause().resume();
        confirm(preview);
        // Offline, confirm starts an activity for a result instead of applying.
        assertNotNull(shadowOf(preview).getNextStartedActivityForResult());

        shadowOf(cm).setActiveNetworkInfo(network);
        controller.pause().resume();
        // Back online, the status returns to Login before confirm is tried again.
        Waits.until("the login status", () -> preview.mLoginStatus == PreviewBaseActivity.LoginStatus.Login);
        confirm(preview);
        // This apply ends with the preview_need_updated_talk toast.
        Waits.until("the apply", () -> mApp.getString(R.string.preview_need_updated_talk).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theCropOfARotatedPhotoIsSentInTheSavedPhotosFrame() throws Exception {
        User eve = signUp("eve");
        MediaInfo info = photo();
        // The crop is set in the rotated frame; the upload text is in the saved photo's frame,
        // turning (0, 0, 400, 400) into "400:400:200:0".
        info.setRotation(90);
        info.setCropRect(0, 0, 400, 400);
        confirm(open(PreviewProfileActivity.newInstance(mApp, info)));
        Waits.until("the upload", () -> eve.profileImagePath != null);

        StandInServer.Upload upload = mServer.uploads.values().iterator().next();
        assertEquals("400:400:200:0", upload.text);
        // The uploaded image's pixel at (400, 200) must be red, showing that content from the
        // photo's left half was sent.
        int centre = BitmapFactory.decodeByteArray(upload.data, 0, upload.data.length).getPixel(400, 200);
        assertTrue(Color.red(centre) > 200 && Color.blue(centre) < 60);
    }

    @Test
    public void aSecondApplyWithTheSameConWaitsForItsOwnUpload() throws Exception {
        User hal = signUp("hal");
        PreviewProfileActivity preview = open(PreviewProfileActivity.newInstance(mApp, photo()));
        // Each finished apply shows one toast, so counts above this mark the applies.
        int toasts = ShadowToast.shownToastCount();
        confirm(preview);
        Waits.until("the first apply", () -> ShadowToast.shownToastCount() == toasts + 1);
        String first = hal.profileImagePath;

        // the server holds the second upload back: the screen keeps waiting and opens nothing yet
        synchronized (mServer) {
            // Confirmed while the lock is held, so the second upload cannot finish yet.
            confirm(preview);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("no talk opened before the upload", toasts + 1, ShadowToast.shownToastCount());
            // The waiting dialog stays up while the upload is held.
            assertTrue("still waiting", ShadowDialog.getLatestDialog().isShowing());
        }
        Waits.until("the second apply", () -> ShadowToast.shownToastCount() == toasts + 2);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The second upload gives the profile a new path.
        assertNotEquals(first, hal.profileImagePath);
    }

    @Test
    public void theLinkSetsOnlyTheConAndAsksAnotherAccountToLogInAgain() throws Exception {
        User fay = signUp("fay");
        ServiceManager.isFirstCheezStart(mApp);
        // The link carries the signed-in account's own email.
        PreviewProfileActivity preview = link(fay.email);
        tapCon(preview, 1);
        confirm(preview);
        // Through the link, confirm sets only the con and finishes, so the profile path stays
        // null.
        Waits.until("the con only", preview::isFinishing);
        assertEquals("con_sunny", fay.circleItem);
        assertNull(fay.profileImagePath);

        // A link for a different email asks before logging in again.
        PreviewProfileActivity other = link("gus@" + V.CHEEZ_HOST);
        ((DialogFragment) other.getSupportFragmentManager().findFragmentByTag("fragment_tag_different_accounts"))
                .getDialog().findViewById(R.id.popup_ok).performClick();
        // Accepting the different-accounts dialog opens the login screen for a result.
        Waits.until("the login screen", () -> shadowOf(other).peekNextStartedActivityForResult() != null);
        assertEquals(KakaoLoginActivity.class.getName(), shadowOf(other).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    private static PreviewProfileActivity link(String email) throws Exception {
        Intent link = AppStart.viewIntent(Uri.parse("talkcheez://profilecon"));
        // The email extra is what the preview compares with the signed-in account.
        link.putExtra("email", email);
        return ready(new AppStart().launch(link));
    }
}
