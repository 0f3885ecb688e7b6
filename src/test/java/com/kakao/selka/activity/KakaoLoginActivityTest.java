package com.kakao.selka.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.kakao.auth.Session;
import com.kakao.selka.R;
import com.kakao.selka.Waits;
import com.kakao.selka.host.AppStart;
import com.kakao.selka.host.StandInServer;
import com.kakao.selka.manager.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class KakaoLoginActivityTest {
    private StandInServer mServer;
    private AppStart mStart;
    private Activity mLogin;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        mServer = StandInServer.start();
        mStart = new AppStart();
        mLogin = mStart.launch(AppStart.launcherIntent());
        assertEquals(Arrays.asList("StartActivity", "KakaoLoginActivity"), mStart.shown);
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void existingUserLogsInWithoutAgreements() throws Exception {
        StandInServer.User user = new StandInServer.User();
        user.account = Session.sAccount;
        mServer.users.put(user.account, user);

        mLogin.findViewById(R.id.kakao_login_login).performClick();
        Waits.until("login", mLogin::isFinishing);
        mStart.follow();

        assertEquals(Arrays.asList("StartActivity", "KakaoLoginActivity", "CameraActivity"), mStart.shown);
        assertTrue(UserManager.isLoginned());
        assertTrue(mServer.accessTokens.containsValue(user.account));
    }

    @Test
    public void newUserSignsUpThroughTheAgreements() throws Exception {
        mLogin.findViewById(R.id.kakao_login_login).performClick();
        Waits.until("the agreements screen", () -> shadowOf(mLogin).peekNextStartedActivityForResult() != null);
        Activity agreement = mStart.follow();
        assertEquals("AgreementActivity", agreement.getClass().getSimpleName());
        Waits.until("the agreements", () -> agreement.findViewById(R.id.agreement_all_check).isEnabled());
        agreement.findViewById(R.id.agreement_all_check).performClick();
        agreement.findViewById(R.id.agreement_ok).performClick();
        Waits.until("sign-up", agreement::isFinishing);
        mStart.follow();

        assertEquals(Arrays.asList("StartActivity", "KakaoLoginActivity", "AgreementActivity", "CameraActivity"), mStart.shown);
        assertTrue(UserManager.isLoginned());
        assertTrue(mServer.users.get(Session.sAccount).agreements.get("events"));
    }

    @Test
    public void skipOnTheFirstStartAsksOnceThenOpensTheCameraLoggedOut() throws Exception {
        mLogin.findViewById(R.id.kakao_login_close).performClick();
        Waits.until("idle", () -> true);
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) mLogin).getSupportFragmentManager()
                .findFragmentByTag("TAG_FRAGMENT_CONFIRM");
        dialog.getDialog().findViewById(R.id.popup_cancel).performClick();
        Waits.until("idle", () -> true);
        mStart.follow();

        assertEquals(Arrays.asList("StartActivity", "KakaoLoginActivity", "CameraActivity"), mStart.shown);
        assertFalse(UserManager.isLoginned());
    }
}
