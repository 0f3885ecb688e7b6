/*
 * Opens the policy screen from the app's policy intent, waits for its progress bar to go away,
 * then clicks each row in turn. For every row it checks the URL that the started intent carries,
 * opens that intent in BrowserActivity, waits for the expected page title and reads the HTTP
 * status recorded by the StandInWebView shadow.
 */
package com.kakao.selka.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.kakao.selka.R;
import com.kakao.selka.V;
import com.kakao.selka.Waits;
import com.kakao.selka.host.StandInServer;
import com.kakao.selka.host.StandInWebView;
import com.kakao.selka.util.IntentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PolicyActivityTest {

    @Test
    public void eachRowOpensItsPageInTheBrowser() throws Exception {
        StandInServer.start();
        try {
            Activity policy = Robolectric.buildActivity(PolicyActivity.class,
                    IntentUtils.newPolicy(RuntimeEnvironment.getApplication())).setup().get();
            // The progress bar leaving view marks the agreements as loaded.
            Waits.until("the agreements", () -> policy.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
            String host = "http://" + V.CHEEZ_HOST;
            // Each row is a view id, the URL its click must open and the title the browser then
            // shows; the last row is a bundled asset rather than a server page.
            Object[][] rows = {
                    {R.id.itemTerms, host + "/agreements/terms", "Agreement on terms"},
                    {R.id.itemPolicyPrivacy, host + "/agreements/privacy", "Agreement on privacy"},
                    {R.id.itemPolicyOpPolicy, host + "/oppolicy", "Oppolicy"},
                    {R.id.itemPolicyRight, host + "/rights", "Rights"},
                    {R.id.itemOpenSourceLicence, "file:///android_asset/oss_notice.html", "Open source licences"}};
            for (Object[] row : rows) {
                policy.findViewById((Integer) row[0]).performClick();
                Intent page = shadowOf(policy).getNextStartedActivity();
                assertEquals(row[1], page.getDataString());
                Activity browser = Robolectric.buildActivity(BrowserActivity.class, page).setup().get();
                TextView title = browser.findViewById(R.id.browser_title);
                Waits.until("the page " + row[1], () -> row[2].equals(title.getText().toString()));
                // Every page, the asset included, must report status 200.
                assertEquals(200, ((StandInWebView) Shadow.extract(browser.findViewById(R.id.browser_webview))).status);
            }
        } finally {
            // Stopped in finally, so a failing row does not leave the server running for later
            // tests.
            StandInServer.stop();
        }
    }
}
