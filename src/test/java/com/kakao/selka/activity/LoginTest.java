/*
 * Drives login, sign-up through the agreements screen, and skipping login, each starting from the
 * app's first launch that setUp asserts shows the start and login screens. Tests click real views,
 * wait on background work with Waits.until, and move to each started activity with
 * AppStart.follow, then compare the shown list with the expected screen order. A StandInServer
 * answers the app's requests: tests add users or hold its monitor to delay its answers, and
 * afterwards read back the users, access tokens and agreements it recorded.
 */
package com.kakao.selka.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.TextView;

import com.kakao.auth.Session;
import com.kakao.selka.R;
import com.kakao.selka.V;
import com.kakao.selka.Waits;
import com.kakao.selka.host.AppStart;
import com.kakao.selka.host.StandInServer;
import com.kakao.selka.manager.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Login, sign-up through the agreements and skipping login, from the app's first start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {
    /**
     * Screen order for a login that needs no agreements.
     */
    private static final List<String> LOGGED_IN = Arrays.asList("StartActivity", "KakaoLoginActivity", "CameraActivity");
    private StandInServer mServer;
    private AppStart mStart;
    private Activity mLogin;

    @Before
    public void setUp() throws Exception {
        mServer = StandInServer.start();
        mStart = new AppStart();
        // Every test starts from this login screen.
        mLogin = mStart.launch(AppStart.launcherIntent());
        assertEquals(Arrays.asList("StartActivity", "KakaoLoginActivity"), mStart.shown);
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    private Activity agreements() throws Exception {
        // Waits until the login screen has started an activity for a result, then follows to it.
        Waits.until("the agreements screen", () -> shadowOf(mLogin).peekNextStartedActivityForResult() != null);
        Activity agreement = mStart.follow();
        assertTrue(agreement instanceof AgreementActivity);
        // The all box is enabled only once the agreements have loaded.
        Waits.until("the agreements", () -> agreement.findViewById(R.id.agreement_all_check).isEnabled());
        return agreement;
    }

    private static void click(Activity activity, int... ids) {
        for (int id : ids) {
            // Clicks happen in the order given, which the checkbox tests rely on.
            activity.findViewById(id).performClick();
        }
    }

    /** Terms, privacy, location, events and all boxes as 0/1, then the OK button's state. */
    private static String checks(Activity a) {
        StringBuilder s = new StringBuilder();
        for (int id : new int[] {R.id.agreement_terms_check, R.id.agreement_privacy_check,
                R.id.agreement_location_check, R.id.agreement_events_check, R.id.agreement_all_check}) {
            // One digit per box in the fixed order above; terms and privacy checked alone gives
            // "11000".
            s.append(((CheckBox) a.findViewById(id)).isChecked() ? '1' : '0');
        }
        // " ok" or " -" is appended, giving strings such as "11000 ok".
        return s.append(a.findViewById(R.id.agreement_ok).isEnabled() ? " ok" : " -").toString();
    }

    @Test
    public void existingUserLogsInWithoutAgreements() throws Exception {
        StandInServer.User user = new StandInServer.User();
        user.account = Session.sAccount;
        synchronized (mServer) {
            // A user already stored under the session's account makes login skip the agreements.
            mServer.users.put(user.account, user);
        }

        click(mLogin, R.id.kakao_login_login);
        // The login screen finishes after login, and follow then reaches the camera.
        Waits.until("login", mLogin::isFinishing);
        mStart.follow();

        assertEquals(LOGGED_IN, mStart.shown);
        assertTrue(UserManager.isLoginned());
        // The server issued an access token for this account.
        assertTrue(mServer.accessTokens.containsValue(user.account));
    }

    @Test
    public void newUserSignsUpThroughTheAgreementsAndLandsOnTheCameraLoggedIn() throws Exception {
        click(mLogin, R.id.kakao_login_login);
        Activity agreement = agreements();
        // All, then OK, agrees to everything, which is why location is TRUE below.
        click(agreement, R.id.agreement_all_check, R.id.agreement_ok);
        Waits.until("sign-up", agreement::isFinishing);
        mStart.follow();

        assertEquals(Arrays.asList("StartActivity", "KakaoLoginActivity", "AgreementActivity", "CameraActivity"), mStart.shown);
        assertTrue(UserManager.isLoginned());
        assertEquals(Boolean.TRUE, mServer.users.get(Session.sAccount).agreements.get("location"));
    }

    @Test
    public void skipAsksOnceThenTheCameraOpensLoggedOut() throws Exception {
        click(mLogin, R.id.kakao_login_close);
        Waits.until("the skip question", () -> true);
        // The question dialog is found by its fragment tag.
        DialogFragment ask = (DialogFragment) ((FragmentActivity) mLogin).getSupportFragmentManager()
                .findFragmentByTag("TAG_FRAGMENT_CONFIRM");
        // "log in" on the question, then leaving the agreements keeps the login screen
        ask.getDialog().findViewById(R.id.popup_ok).performClick();
        Activity agreement = agreements();
        // Backing out of the agreements returns to the login screen without signing up.
        agreement.onBackPressed();
        mStart.follow();
        assertFalse(mLogin.isFinishing());
        assertFalse(Session.getCurrentSession().isOpened());

        click(mLogin, R.id.kakao_login_close);
        // The second close finishes at once without a dialog, so the question is asked only once.
        assertTrue("no second question", mLogin.isFinishing());
        mStart.follow();
        // AgreementActivity stays in the list from the first visit, because shown records every
        // screen opened.
        assertEquals(Arrays.asList("StartActivity", "KakaoLoginActivity", "AgreementActivity", "CameraActivity"), mStart.shown);
        assertFalse(UserManager.isLoginned());
    }

    @Test
    public void agreementLinksTappedBeforeTheAgreementsArriveOpenNothingAndTheScreenStays() throws Exception {
        click(mLogin, R.id.kakao_login_login);
        Waits.until("the agreements screen", () -> shadowOf(mLogin).peekNextStartedActivityForResult() != null);
        Activity a;
        // the server holds the agreements back while the links are tapped
        synchronized (mServer) {
            // Followed while the lock is held, so the agreements have not loaded yet.
            a = mStart.follow();
            click(a, R.id.agreement_terms_link, R.id.agreement_privacy_link, R.id.agreement_location_link);
            // Before the agreements load, the links start no activity.
            assertNull(shadowOf(a).getNextStartedActivity());
            assertFalse(a.isFinishing());
        }
        // Once the lock is released, the agreements load and the all box is enabled.
        Waits.until("the agreements", () -> a.findViewById(R.id.agreement_all_check).isEnabled());
        click(a, R.id.agreement_privacy_link);
        assertEquals(Uri.parse("http://" + V.CHEEZ_HOST + "/agreements/privacy"), shadowOf(a).getNextStartedActivity().getData());
    }

    @Test
    public void agreementChecksEnableOkOnlyWithTermsAndPrivacyAndSignUpSendsTheChoices() throws Exception {
        click(mLogin, R.id.kakao_login_login);
        Activity a = agreements();
        assertEquals("Agreement on terms", ((TextView) a.findViewById(R.id.agreement_terms_text)).getText().toString());
        // At first nothing is checked and OK is disabled.
        assertEquals("00000 -", checks(a));
        click(a, R.id.agreement_terms_check);
        assertEquals("10000 -", checks(a));
        click(a, R.id.agreement_privacy_check);
        // OK becomes enabled at the first state that has both terms and privacy.
        assertEquals("11000 ok", checks(a));
        click(a, R.id.agreement_location_check, R.id.agreement_events_check);
        // Checking the two remaining boxes also checks all: "11111".
        assertEquals("11111 ok", checks(a));
        click(a, R.id.agreement_location_check);
        // Unchecking one optional box clears all but keeps OK enabled.
        assertEquals("11010 ok", checks(a));
        click(a, R.id.agreement_all_check);
        assertEquals("11111 ok", checks(a));
        click(a, R.id.agreement_all_check);
        // Unchecking all clears every box, including terms and privacy, so OK is disabled again.
        assertEquals("00000 -", checks(a));

        click(a, R.id.agreement_terms_link);
        assertEquals(Uri.parse("http://" + V.CHEEZ_HOST + "/agreements/terms"), shadowOf(a).getNextStartedActivity().getData());

        // From "00000", all checks everything, location is then unchecked, and OK signs up with
        // terms, privacy and events true and location false.
        click(a, R.id.agreement_all_check, R.id.agreement_location_check, R.id.agreement_ok);
        Waits.until("sign-up", a::isFinishing);
        Map<String, Boolean> agreed = mServer.users.get(Session.sAccount).agreements;
        assertEquals(Arrays.asList(true, true, false, true), Arrays.asList(agreed.get("terms"), agreed.get("privacy"),
                agreed.get("location"), agreed.get("events")));
    }
}
