/*
 * Checks that the app sends its Firebase push token to the server: on a token refresh handled by
 * CheezFirebaseInstanceIDService, and through ServiceManager.syncApp only while the server holds
 * no token. StandInServer answers the requests, the tests read its pushTokens map, and tearDown
 * stops it after each test. The last test starts no server and expects the failed send to be
 * logged under the Crashlytics tag as an IOException rather than reach the default
 * uncaught-exception handler.
 */
package com.kakao.selka.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.kakao.selka.Waits;
import com.kakao.selka.host.StandInServer;
import com.kakao.selka.manager.ServiceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    /**
     * The token the app will send, read once per test, so the server's map can be searched for it.
     */
    private final String mToken = FirebaseInstanceId.getInstance().getToken();

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    private static void refreshToken() {
        Intent intent = new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Robolectric.buildService(CheezFirebaseInstanceIDService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void tokenRefreshSendsTheTokenToTheServer() throws Exception {
        StandInServer server = StandInServer.start();
        refreshToken();
        // The map's keys are not known to the test, so only the values are searched.
        Waits.until("push token sent", () -> server.pushTokens.containsValue(mToken));
    }

    @Test
    public void syncAppResendsTheTokenOnlyWhenTheServerHoldsNone() throws Exception {
        StandInServer server = StandInServer.start();
        boolean[] done = new boolean[1];
        ServiceManager.syncApp().subscribe(() -> done[0] = true);
        Waits.until("push token re-sent", () -> server.pushTokens.containsValue(mToken));

        // Every entry now holds a token, so a re-send would show up as the real token replacing
        // "held".
        server.pushTokens.replaceAll((device, token) -> "held");
        done[0] = false;
        ServiceManager.syncApp().subscribe(() -> done[0] = true);
        Waits.until("second sync", () -> done[0]);
        Thread.sleep(500); // a re-send would go out now, off the main thread
        // "held" still being there shows no re-send went out.
        assertTrue(server.pushTokens.containsValue("held"));
    }

    @Test
    public void tokenRefreshWithTheServerDownIsLoggedNotACrash() {
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions thrown on any thread; finally puts the earlier handler back so later
        // tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            refreshToken();
            // Ends on either outcome: a crash caught above or an IOException logged; the assertion
            // below tells them apart.
            Waits.until("failure reported", () -> !uncaught.isEmpty() || ShadowLog.getLogsForTag("Crashlytics").stream()
                    .anyMatch(log -> log.throwable instanceof IOException));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing with an empty list puts any caught throwables into the failure message.
        assertEquals(new ArrayList<Throwable>(), uncaught);
    }
}
