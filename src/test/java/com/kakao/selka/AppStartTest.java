/*
 * Drives two launches through AppStart, whose shown list records each screen in order. A plain
 * launcher start goes from StartActivity to the login screen. A later start with a talkcheez link
 * goes from StartActivity to CameraActivity. CameraActivity receives the link as its data and the
 * email extra under StartActivity.EXTRA_SCHEME_EMAIL.
 */
package com.kakao.selka;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.kakao.selka.activity.StartActivity;
import com.kakao.selka.host.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void firstStartLogsInAndLaterStartsOpenTheCameraWithTheLink() throws Exception {
        AppStart start = new AppStart();
        start.launch(AppStart.launcherIntent());
        assertEquals(Arrays.asList("StartActivity", "KakaoLoginActivity"), start.shown);

        // shown keeps growing across launches, so it is cleared here so the check below sees only
        // the second start.
        start.shown.clear();
        Intent link = AppStart.viewIntent(Uri.parse("talkcheez://main"));
        link.putExtra("email", "someone@example.com");
        Activity camera = start.launch(link);
        assertEquals(Arrays.asList("StartActivity", "CameraActivity"), start.shown);
        assertEquals(Uri.parse("talkcheez://main"), camera.getIntent().getData());
        assertEquals("someone@example.com", camera.getIntent().getStringExtra(StartActivity.EXTRA_SCHEME_EMAIL));
    }
}
