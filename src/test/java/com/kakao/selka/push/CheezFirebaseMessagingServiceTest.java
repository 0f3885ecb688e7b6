package com.kakao.selka.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.kakao.selka.activity.PreviewConSchemeActivity;
import com.kakao.selka.activity.StartActivity;
import com.kakao.selka.host.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheezFirebaseMessagingServiceTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Delivers a push the way Firebase does and returns the notification shown, or null. */
    private Notification push(String msg, String scheme) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(mApp.getPackageName());
        intent.putExtra("from", "sender");
        intent.putExtra("msg", msg);
        intent.putExtra("scheme", scheme);
        getNotificationManager().cancelAll();
        Robolectric.buildService(CheezFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        return shadowOf(getNotificationManager()).getNotification(0);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Taps the notification: the activity intent it starts. */
    private Intent tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        return shadowOf(mApp).getNextStartedActivity();
    }

    @Test
    public void pushShowsANotificationThatOpensTheLinkedScreen() throws Exception {
        Notification n = push("New profile-cons", "talkcheez://profilecon");
        assertEquals("New profile-cons", n.extras.getString(Notification.EXTRA_TEXT));
        Intent opened = tap(n);
        assertEquals(PreviewConSchemeActivity.class.getName(), opened.getComponent().getClassName());
        Activity shown = new AppStart().launch(opened);
        System.out.println("shown " + shown);

        assertEquals(Uri.parse("market://details?id=com.kakao.cheez"), tap(push("Update", "talkcheez://upgrade")).getData());

        Intent notice = tap(push("Notice", "talkcheez://notice/3"));
        assertEquals(StartActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals(Uri.parse("talkcheez://notice/3"), notice.getData());
    }
}
