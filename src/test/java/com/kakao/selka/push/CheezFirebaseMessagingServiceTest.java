/*
 * Drives CheezFirebaseMessagingService with messaging intents shaped like Firebase deliveries and
 * checks the notification it posts and where tapping it leads. push clears earlier notifications,
 * starts the service with the msg and scheme extras and returns the notification under id 0, or
 * null. tap sends its content intent and returns the next activity start Robolectric recorded. The
 * first test follows a profile-con link through AppStart and, on a first start, expects the
 * preview and then login. The second checks that the upgrade link opens the market page and other
 * links or none open StartActivity, and that an empty message or push turned off shows nothing.
 */
package com.kakao.selka.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.kakao.selka.MainApplication;
import com.kakao.selka.activity.StartActivity;
import com.kakao.selka.host.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CheezFirebaseMessagingServiceTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final NotificationManager mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Delivers a push the way Firebase does; returns the notification then shown, or null. */
    private Notification push(String msg, String scheme) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(mApp.getPackageName());
        intent.putExtra("from", "sender");
        intent.putExtra("msg", msg);
        intent.putExtra("scheme", scheme);
        // Without this, a notification left from an earlier push would hide a push that showed
        // nothing.
        mNotifications.cancelAll();
        Robolectric.buildService(CheezFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        // Only id 0 is looked at, so a notification posted under another id reads as none.
        return shadowOf(mNotifications).getNotification(0);
    }

    /** The user taps the notification: the activity intent it starts. */
    private Intent tap(Notification notification) throws Exception {
        // Sending the PendingIntent makes Robolectric record the activity start that tap returns.
        notification.contentIntent.send();
        return shadowOf(mApp).getNextStartedActivity();
    }

    @Test
    public void pushShowsANotificationThatOpensTheProfileConPreview() throws Exception {
        Notification notification = push("New profile-cons", "talkcheez://profilecon");
        assertEquals("New profile-cons", notification.extras.getString(Notification.EXTRA_TEXT));
        AppStart start = new AppStart();
        start.launch(tap(notification));
        // the first start of the app asks for login over the preview
        assertEquals(Arrays.asList("PreviewConSchemeActivity", "KakaoLoginActivity"), start.shown);
    }

    @Test
    public void linkChoosesTheScreenAndPushSettingGatesTheNotification() throws Exception {
        // The upgrade link turns into the store page for the app's package.
        assertEquals(Uri.parse("market://details?id=com.kakao.cheez"), tap(push("Update", "talkcheez://upgrade")).getData());
        for (String link : new String[] {"talkcheez://notice/3", "talkcheez://event/7", "talkcheez://other"}) {
            Intent opened = tap(push("News", link));
            // Notice, event and unknown hosts all open StartActivity with the link itself as its
            // data.
            assertEquals(StartActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(Uri.parse(link), opened.getData());
        }
        Intent opened = tap(push("No link", null));
        assertEquals(StartActivity.class.getName(), opened.getComponent().getClassName());
        assertNull(opened.getData());

        // An empty message shows nothing even with a link.
        assertNull(push("", "talkcheez://main"));
        // The setting stays off for the rest of this test, so the next push is held back by it
        // alone.
        MainApplication.getInstance().getAppPreferences().putPushEnabled(false);
        assertNull(push("News", "talkcheez://main"));
    }
}
