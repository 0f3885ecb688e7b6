package com.kakao.selka.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.kakao.selka.R;
import com.kakao.selka.V;
import com.kakao.selka.common.dialog.AdvertiseDialogFragment;
import com.kakao.selka.host.AppStart;
import com.kakao.selka.host.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SchemeLinkTest {

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void noticeLinkOpensTheNoticeAndEventLinkItsPopup() throws Exception {
        StandInServer.start();
        AppStart start = new AppStart();
        start.launch(AppStart.launcherIntent()); // the first start, which asks for login

        start.shown.clear();
        Activity browser = start.launch(AppStart.viewIntent(Uri.parse("talkcheez://notice/3")));
        // A notice link goes through the start and camera screens to the browser.
        assertEquals(Arrays.asList("StartActivity", "CameraActivity", "BrowserActivity"), start.shown);
        WebView page = browser.findViewById(R.id.browser_webview);
        // The notice page's URL carries the device language and os=android.
        assertEquals("http://" + V.CHEEZ_HOST + "/notices/3?lang=" + Locale.getDefault().getLanguage() + "&os=android",
                shadowOf(page).getLastLoadedUrl());

        start.shown.clear();
        Activity camera = start.launch(AppStart.viewIntent(Uri.parse("talkcheez://event/7")));
        assertEquals(Arrays.asList("StartActivity", "CameraActivity"), start.shown);
        // The event popup is found on the camera screen by its fragment tag "popup".
        DialogFragment popup = (DialogFragment) ((FragmentActivity) camera).getSupportFragmentManager().findFragmentByTag("popup");
        assertEquals(AdvertiseDialogFragment.class, popup.getClass());
        assertTrue(popup.getDialog().isShowing());
        WebView contents = popup.getView().findViewById(R.id.web_contents);
        // The event page is loaded with loadDataWithBaseURL, so its base URL is checked rather
        // than the last loaded URL.
        assertEquals("http://" + V.CHEEZ_HOST + "/events/7", shadowOf(contents).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void profileconScreenOpenedWithoutALinkClosesAndLeavesTheLoginToTheFirstRealStart() throws Exception {
        StandInServer.start();
        AppStart start = new AppStart();
        // An explicit intent with no data, as if the scheme screen were opened without a link.
        Intent noLink = new Intent().setClassName(RuntimeEnvironment.getApplication(), PreviewConSchemeActivity.class.getName());
        Activity preview = start.launch(noLink);
        assertEquals(Collections.singletonList("PreviewConSchemeActivity"), start.shown);
        assertTrue(preview.isFinishing());

        start.shown.clear();
        start.launch(AppStart.launcherIntent());
        // The scheme screen left the login pending, so the next launcher start still asks for
        // login.
        assertEquals(Arrays.asList("StartActivity", "KakaoLoginActivity"), start.shown);
    }
}
