/*
 * Sends the install referrer broadcast to the app's own package. It checks that the referrer
 * string is stored as play_attribution in the info row of KinsightResolver, parsed into a JSON
 * object of its key-value pairs.
 */
package com.kakao.kinsight.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReferralReceiverTest {

    @Test
    public void installReferrerBroadcastRecordsTheAttribution() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
        // The pairs split on & and =: utm_campaign=a=b keeps only a, and flag, with no =, maps to
        // JSON null, so the object has three keys.
        intent.putExtra("referrer", "utm_source=store&utm_campaign=a=b&flag");
        app.sendBroadcast(intent);
        // The receiver runs on the main looper, so the broadcast has been handled once the looper
        // is idle.
        shadowOf(Looper.getMainLooper()).idle();

        String attribution = KinsightResolver.getInstance(app, "cheez").query("info").get(0).getAsString("play_attribution");
        JSONObject json = new JSONObject(attribution);
        assertEquals("store", json.get("utm_source"));
        assertEquals("a", json.get("utm_campaign"));
        assertEquals(JSONObject.NULL, json.get("flag"));
        assertEquals(3, json.length());
    }
}
