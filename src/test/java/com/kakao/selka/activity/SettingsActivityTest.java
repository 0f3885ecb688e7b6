package com.kakao.selka.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.kakao.auth.AuthType;
import com.kakao.auth.Session;
import com.kakao.selka.Accounts;
import com.kakao.selka.MainApplication;
import com.kakao.selka.R;
import com.kakao.selka.V;
import com.kakao.selka.Waits;
import com.kakao.selka.common.AppPreferences;
import com.kakao.selka.host.AppStart;
import com.kakao.selka.host.Devices;
import com.kakao.selka.host.StandInServer;
import com.kakao.selka.manager.UserManager;
import com.kakao.selka.preview.CircularBitmapDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The settings screens, reached from the camera screen's settings button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {
    /**
     * Returned by StandInServer.start; the tests read its users and accessTokens maps and edit
     * them.
     */
    private StandInServer mServer;
    /**
     * Set in openSettings after the first start, so it is null until a test calls openSettings.
     */
    private AppPreferences mPrefs;

    @Before
    public void setUp() throws Exception {
        Devices.install();
        mServer = StandInServer.start();
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    /** First start (the login screen stays open), sign-up if asked, second start (camera). */
    private SettingsActivity openSettings(boolean loggedIn) throws Exception {
        AppStart start = new AppStart();
        start.launch(AppStart.launcherIntent());
        mPrefs = MainApplication.getInstance().getAppPreferences();
        if (loggedIn) {
            // Signing up between the two starts means the second start finds a logged-in user.
            Accounts.signUp("amy");
        }
        Activity camera = start.launch(AppStart.launcherIntent());
        // getNextStartedActivity removes each intent it returns, so this drains the queue and
        // leaves next() the intent from the settings click.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what the starts left behind
        }
        camera.findViewById(R.id.setting).performClick();
        SettingsActivity settings = (SettingsActivity) open(next());
        if (loggedIn) {
            // The nickname is filled in after the profile arrives, so the test waits for it to
            // become non-empty.
            Waits.until("the talk profile", () -> profileText(settings, 1).length() > 0);
        }
        return settings;
    }

    private static Intent next() {
        // Idles first, so the work a click posted has run before the started intent is read.
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Activity open(Intent intent) throws Exception {
        // The component's class name is loaded, and asSubclass throws ClassCastException if it is
        // not an Activity; setup() then takes the activity through to resumed.
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Nickname (1) or email (2): the unnamed texts beside the login button. */
    private static String profileText(Activity settings, int index) {
        // The nickname and email views have no ids, so they are reached as children 1 and 2 of the
        // login view's parent.
        return ((TextView) ((ViewGroup) settings.findViewById(R.id.login).getParent()).getChildAt(index)).getText().toString();
    }

    private static CompoundButton button(Activity a, int id) {
        return (CompoundButton) a.findViewById(id);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static void answerPermission(Activity a, String permission, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // The last request must be for exactly the expected permission, listed first.
        assertEquals(permission, request.requestedPermissions[0]);
        if (allow) {
            // Granted before the result is delivered, so any later permission check sees the
            // grant; a denial leaves earlier grants in place.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
    }

    private static String page(String path) {
        return "http://" + V.CHEEZ_HOST + path;
    }

    @Test
    public void showsTheProfileAndEachRowOpensItsPage() throws Exception {
        SettingsActivity settings = openSettings(true);
        assertEquals("amy", profileText(settings, 1));
        assertEquals("amy@" + V.CHEEZ_HOST, profileText(settings, 2));
        ImageView image = (ImageView) settings.findViewById(R.id.media_preview_image);
        Waits.until("the profile image", () -> image.getDrawable() instanceof CircularBitmapDrawable);
        // The profile image arrives as a circular bitmap 120 pixels wide.
        assertEquals(120, ((CircularBitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.newNotice).getVisibility());

        click(settings, R.id.itemNotice);
        Intent notice = next();
        assertEquals(BrowserActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals(page("/notices?lang=" + Locale.getDefault().getLanguage() + "&os=android"), notice.getDataString());
        // Opening the notices resets the stored unread-notice count to zero.
        assertEquals(0, mPrefs.readNoticeCount());
        click(settings, R.id.itemHelp);
        assertEquals(page("/helps"), next().getDataString());
        click(settings, R.id.itemAnswer);
        assertEquals(page("/requests"), next().getDataString());
        click(settings, R.id.itemAgreements);
        assertEquals(PolicyActivity.class.getName(), next().getComponent().getClassName());
        click(settings, R.id.itemNotification);
        assertEquals(SettingNotificationActivity.class.getName(), next().getComponent().getClassName());
        click(settings, R.id.itemLocation);
        assertEquals(SettingLocationActivity.class.getName(), next().getComponent().getClassName());
        // the server's sync flags an update
        click(settings, R.id.settings_version);
        assertEquals(Uri.parse("market://details?id=com.kakao.cheez"), next().getData());

        PackageInfo talk = new PackageInfo();
        talk.packageName = "com.kakao.talk";
        // With the talk app installed, the login row opens the talk mini-profile link instead of a
        // login.
        shadowOf(settings.getPackageManager()).installPackage(talk);
        click(settings, R.id.login);
        assertEquals(Uri.parse("kakaotalk://miniprofile/me"), next().getData());

        // The close menu item finishes the settings screen.
        shadowOf(settings).clickMenuItem(R.id.action_close);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void loggedOutTheLoginRowLogsInAndSwitchesWriteTheirPrefs() throws Exception {
        SettingsActivity settings = openSettings(false);
        click(settings, R.id.login);
        assertEquals(KakaoLoginActivity.class.getName(),
                shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());

        CompoundButton autoSave = button(settings, R.id.modeAutoSave);
        autoSave.performClick();
        // A refused storage permission leaves auto-save unchecked and stored as false; a granted
        // one turns both on.
        answerPermission(settings, Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        assertFalse(autoSave.isChecked());
        assertFalse(mPrefs.readAutoSave());
        autoSave.performClick();
        answerPermission(settings, Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertTrue(autoSave.isChecked());
        assertTrue(mPrefs.readAutoSave());

        CompoundButton silent = button(settings, R.id.silentSnap);
        boolean wasSilent = silent.isChecked();
        silent.performClick();
        // Mode 1 is stored when silent is switched on and mode 2 when it is switched off; a switch
        // that was unchecked gives 1 after the click.
        assertEquals(wasSilent ? 2 : 1, mPrefs.readSnapMode());

        CompoundButton audio = button(settings, R.id.recordAudio);
        // Setting the switch directly must already write false; the click that turns it on again
        // asks for the microphone first.
        audio.setChecked(false);
        assertFalse(mPrefs.readRecordAudio());
        audio.performClick();
        answerPermission(settings, Manifest.permission.RECORD_AUDIO, true);
        assertTrue(mPrefs.readRecordAudio());
    }

    @Test
    public void notificationsKeepPushLocallyAndSendTheMarketingConsent() throws Exception {
        SettingsActivity settings = openSettings(true);
        click(settings, R.id.itemNotification);
        Activity notification = open(next());
        click(notification, R.id.switchNotification);
        // Turning notifications off is checked only in the local preference.
        assertFalse(mPrefs.readPushEnabled());

        assertTrue(button(notification, R.id.checkboxMarketingAgree).isChecked());
        click(notification, R.id.checkboxMarketingAgree);
        Waits.until("the consent withdrawn", () -> !mPrefs.readEventsAgreed());
        // Withdrawing the marketing consent must reach the server as well as the preference.
        assertFalse(mServer.users.get("amy").agreements.get("events"));
        // The toast starts with today's date as yyyy.MM.dd, then a newline and the consent
        // message.
        String today = new SimpleDateFormat("yyyy.MM.dd", Locale.ENGLISH).format(new Date());
        assertEquals(today + "\n" + notification.getString(R.string.settings_notification_marketing_toast),
                ShadowToast.getTextOfLatestToast());

        synchronized (mServer) {
            mServer.users.remove("amy");
        }
        // With the user gone, the server's error is shown as a toast and the checkbox and
        // preference stay off.
        click(notification, R.id.checkboxMarketingAgree);
        Waits.until("the error", () -> "No user for this account".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(button(notification, R.id.checkboxMarketingAgree).isChecked());
        assertFalse(mPrefs.readEventsAgreed());
    }

    @Test
    public void consentsAreRefusedWhenLoggedOut() throws Exception {
        SettingsActivity settings = openSettings(false);
        click(settings, R.id.itemNotification);
        Activity notification = open(next());
        click(notification, R.id.checkboxMarketingAgree);
        // Logged out, both consent checkboxes stay off with a need-login toast, and no location
        // permission is ever requested.
        assertFalse(button(notification, R.id.checkboxMarketingAgree).isChecked());
        assertEquals(notification.getString(R.string.common_need_login), ShadowToast.getTextOfLatestToast());

        click(settings, R.id.itemLocation);
        Activity location = open(next());
        click(location, R.id.checkboxLocationAgree);
        assertFalse(button(location, R.id.checkboxLocationAgree).isChecked());
        assertEquals(location.getString(R.string.common_need_login), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(location).getLastRequestedPermission());
    }

    @Test
    public void locationConsentGoesWithThePermission() throws Exception {
        SettingsActivity settings = openSettings(true);
        click(settings, R.id.itemLocation);
        Activity location = open(next());
        // The checkbox is used only after the progress bar is hidden, once the agreements have
        // loaded.
        Waits.until("the agreements", () -> location.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        click(location, R.id.linkAgreementLocation);
        assertEquals(page("/agreements/location"), next().getDataString());

        click(location, R.id.checkboxLocationAgree);
        // Agreeing first requests coarse location; granting it sends the consent, turns the
        // preference on and sets the status text to on.
        answerPermission(location, Manifest.permission.ACCESS_COARSE_LOCATION, true);
        Waits.until("the consent", () -> mPrefs.readLocationAgreed());
        assertTrue(mServer.users.get("amy").agreements.get("location"));
        assertEquals(location.getString(R.string.common_on), ((TextView) location.findViewById(R.id.locationStatus)).getText());

        click(location, R.id.checkboxLocationAgree);
        Waits.until("the consent withdrawn", () -> !mPrefs.readLocationAgreed());
        assertFalse(mServer.users.get("amy").agreements.get("location"));
        // Withdrawing shows this same toast.
        assertEquals(location.getString(R.string.settings_location_agreed_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationConsentIsUndoneWhenThePermissionIsRefusedOrTheServerFails() throws Exception {
        SettingsActivity settings = openSettings(true);
        click(settings, R.id.itemLocation);
        Activity location = open(next());
        CompoundButton agree = button(location, R.id.checkboxLocationAgree);

        synchronized (mServer) {
            // The server first holds consent, so the refusal must visibly turn it off there.
            mServer.users.get("amy").agreements.put("location", true);
        }
        agree.performClick();
        answerPermission(location, Manifest.permission.ACCESS_COARSE_LOCATION, false);
        // A refused permission unchecks the box at once, and the refusal is still sent to the
        // server.
        assertFalse(agree.isChecked());
        Waits.until("the refusal sent", () -> !mServer.users.get("amy").agreements.get("location"));
        Waits.until("the refusal answered", () -> location.getString(R.string.settings_location_agreed_toast)
                .equals(ShadowToast.getTextOfLatestToast()));

        synchronized (mServer) {
            mServer.users.remove("amy");
        }
        // With the permission already granted, the click goes straight to the server, whose error
        // unchecks the box.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        agree.performClick();
        Waits.until("the error", () -> "No user for this account".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(agree.isChecked());
    }

    @Test
    public void logoutEndsBothSessions() throws Exception {
        SettingsActivity settings = openSettings(true);
        String token = mPrefs.readAccessToken();
        // A Kakao session is opened, so the logout has one to close.
        Session.getCurrentSession().open(AuthType.KAKAO_TALK, settings);
        click(settings, R.id.settings_account_logout);
        AlertDialog confirm = null;
        // The loop keeps the last AlertDialog among the shown dialogs.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // the camera screen's event popup may be shown too
            confirm = d instanceof AlertDialog ? (AlertDialog) d : confirm;
        }
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Closing the Kakao session is what the test waits for; by then the app login and the
        // server token must be gone too.
        Waits.until("the Kakao logout, last", () -> !Session.getCurrentSession().isOpened());
        assertFalse(UserManager.isLoginned());
        assertFalse(mServer.accessTokens.containsKey(token));
        assertEquals(settings.getString(R.string.login_kakao_login), ((TextView) settings.findViewById(R.id.login)).getText());
        // After logout, the row offers login again and the logout button is disabled.
        assertFalse(settings.findViewById(R.id.settings_account_logout).isEnabled());
    }

    @Test
    public void quitDeletesTheUserThroughTheSignOutScreen() throws Exception {
        SettingsActivity settings = openSettings(true);
        click(settings, R.id.settings_account_quit);
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        Activity signOut = open(request);
        // The sign-out button stays disabled until the agreement is checked.
        assertFalse(signOut.findViewById(R.id.btnSignOut).isEnabled());
        Session.getCurrentSession().open(AuthType.KAKAO_TALK, signOut);
        click(signOut, R.id.agreed);
        click(signOut, R.id.btnSignOut);
        Waits.until("the quit", signOut::isFinishing);
        // The quit deletes the user on the server, ends both sessions and returns RESULT_OK.
        assertFalse(mServer.users.containsKey("amy"));
        assertFalse(UserManager.isLoginned());
        assertFalse(Session.getCurrentSession().isOpened());
        assertEquals(Activity.RESULT_OK, shadowOf(signOut).getResultCode());
        // The result is handed to the settings screen by hand, and it must then show the login
        // label.
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, null);
        idle();
        assertEquals(settings.getString(R.string.login_kakao_login), ((TextView) settings.findViewById(R.id.login)).getText());
    }
}
