/*
 * Runs BrowserActivity on the help intent against StandInServer, judging each page load by the
 * title the screen shows. It checks that the back button is enabled only when there is history to
 * go back to. It checks that both that button and the back key step back through history without
 * closing the screen. It checks that the file chooser asks for the app's own list of types and
 * returns the picked Uri to the page's callback. Last, it checks that close finishes the screen.
 * The server is stopped in finally, so a failed assert does not leave it running.
 */
package com.kakao.selka.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.view.View;
import android.widget.TextView;

import com.kakao.selka.R;
import com.kakao.selka.V;
import com.kakao.selka.Waits;
import com.kakao.selka.host.StandInServer;
import com.kakao.selka.util.IntentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowserActivityTest {

    @Test
    public void showsTheTitleGoesBackInHistoryChoosesAFileAndCloses() throws Exception {
        StandInServer.start();
        try {
            Activity browser = Robolectric.buildActivity(BrowserActivity.class,
                    IntentUtils.newHelp(RuntimeEnvironment.getApplication())).setup().get();
            TextView title = browser.findViewById(R.id.browser_title);
            WebView web = browser.findViewById(R.id.browser_webview);
            View back = browser.findViewById(R.id.browser_back);
            // The title follows the loaded page, so this waits for the help page to finish
            // loading.
            Waits.until("the help page", () -> "Helps".equals(title.getText().toString()));
            assertFalse(back.isEnabled());

            // a link in the page, then the back button and the back key go back in history
            web.loadUrl("http://" + V.CHEEZ_HOST + "/requests");
            Waits.until("the requests page", () -> "Requests".equals(title.getText().toString()));
            assertTrue(back.isEnabled());
            back.performClick();
            Waits.until("the help page again", () -> "Helps".equals(title.getText().toString()));
            assertFalse(back.isEnabled());
            // Loads the requests page again so the back key has history to go back through.
            web.loadUrl("http://" + V.CHEEZ_HOST + "/requests");
            browser.onBackPressed();
            Waits.until("the help page by the back key", () -> "Helps".equals(title.getText().toString()));
            assertFalse(browser.isFinishing());

            AtomicReference<Uri[]> chosen = new AtomicReference<>();
            // Calls the chrome client directly, as the WebView would when a page asks for a file,
            // with chosen::set as the callback for the picked Uris.
            shadowOf(web).getWebChromeClient().onShowFileChooser(web, chosen::set, new WebChromeClient.FileChooserParams() {
                @Override public int getMode() { return MODE_OPEN; }
                @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
                @Override public boolean isCaptureEnabled() { return false; }
                @Override public CharSequence getTitle() { return null; }
                @Override public String getFilenameHint() { return null; }
                @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
            });
            ShadowActivity.IntentForResult pick = shadowOf(browser).getNextStartedActivityForResult();
            assertEquals("image/jpeg,image/png,application/x-compressed,application/zip", pick.intent.getType());
            Uri photo = Uri.parse("content://media/external/images/media/7");
            // An OK result carrying a content Uri reaches the callback as a one-element array.
            shadowOf(browser).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
            assertArrayEquals(new Uri[] {photo}, chosen.get());

            browser.findViewById(R.id.browser_close).performClick();
            assertTrue(browser.isFinishing());
        } finally {
            StandInServer.stop();
        }
    }
}
