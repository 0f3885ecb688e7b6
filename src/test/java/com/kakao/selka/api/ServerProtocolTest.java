/*
 * Exercises the app's server calls against a local server that is started before each test and
 * stopped after it. The tests read and change the server's user, token and upload maps directly.
 * Two helpers turn callback and reactive calls into blocking results by polling until a value
 * arrives. The cases cover sign-up with login and sync, token refresh (including a refresh token
 * with characters that need escaping), logout when no refresh token is held, errors from JSON and
 * non-JSON bodies, and a video whose transcoding status fails.
 */
package com.kakao.selka.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.kakao.selka.Accounts;
import com.kakao.selka.MainApplication;
import com.kakao.selka.V;
import com.kakao.selka.Waits;
import com.kakao.selka.api.model.OAuthToken;
import com.kakao.selka.api.model.TalkProfile;
import com.kakao.selka.common.AppPreferences;
import com.kakao.selka.host.StandInServer;
import com.kakao.selka.manager.AppController;
import com.kakao.selka.manager.ServiceManager;
import com.kakao.selka.manager.UserManager;

import io.reactivex.Completable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class ServerProtocolTest {
    private StandInServer mServer;
    private AppPreferences mPrefs;

    @Before
    public void setUp() throws Exception {
        mServer = StandInServer.start();
        mPrefs = MainApplication.getInstance().getAppPreferences();
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    /**
     * Returns the response, "ok" for a success with no body, or the exception from onFailed;
     * callers cast the result, so an unexpected outcome surfaces as a cast error or a failed
     * check.
     */
    private <T> Object call(Class<T> type, Consumer<CzCallback<T>> request) {
        AtomicReference<Object> result = new AtomicReference<>();
        request.accept(new CzCallback<T>() {
            @Override
            public void onSuccess(T resp) {
                // A null success is stored as "ok" because the wait below ends only on a non-null
                // value.
                result.set(resp == null ? "ok" : resp);
            }

            @Override
            public void onFailed(Exception e) {
                result.set(e);
            }
        });
        Waits.until("the server's answer", () -> result.get() != null);
        return result.get();
    }

    private static void await(Completable work) {
        AtomicReference<Object> done = new AtomicReference<>();
        // Completion stores "ok" and an error stores the throwable, so the assertion below fails
        // with the error as its actual value.
        work.subscribe(() -> done.set("ok"), done::set);
        Waits.until("the work to complete", () -> done.get() != null);
        assertEquals("ok", done.get());
    }

    @Test
    public void signUpThenLoginSyncsAndReadsTheTalkProfile() {
        Accounts.signUp("amy");
        assertTrue(UserManager.isLoginned());
        assertTrue(mServer.users.containsKey("amy"));
        assertTrue(mServer.users.get("amy").agreements.get("events"));

        // Clearing the stored user logs out, so the login below has to go through the join check
        // with a new code for the same account.
        mPrefs.clearUserInfo();
        assertFalse(UserManager.isLoginned());
        Object joined = call(CzResponse.class, cb -> new UserManager().isJoinedKakaoUser("amy.other-code", cb));
        assertTrue(((CzResponse) joined).isSuccess());
        await(UserManager.loadUserInfoWithKakao("amy.other-code"));
        // The newly stored access token must be one the server issued.
        assertTrue(mServer.accessTokens.containsKey(mPrefs.readAccessToken()));

        await(ServiceManager.syncApp());
        assertEquals(mServer.noticeLastId, mPrefs.readNoticeLastId());

        Object profile = call(TalkProfile.class, cb -> new UserManager().getUsersTalk(cb));
        assertEquals("amy@" + V.CHEEZ_HOST, ((TalkProfile) profile).getEmail());
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheCallRetried() {
        Accounts.signUp("bob");
        String before = mPrefs.readAccessToken();
        // Every token issued so far stops working, so the profile call can only succeed after a
        // refresh.
        mServer.expireAccessTokens();

        Object profile = call(TalkProfile.class, cb -> new UserManager().getUsersTalk(cb));

        assertTrue(profile instanceof TalkProfile);
        assertNotEquals(before, mPrefs.readAccessToken());
        assertTrue(mServer.accessTokens.containsKey(mPrefs.readAccessToken()));
    }

    @Test
    public void aRefreshTokenWithPlusSlashOrEqualsStillRefreshes() {
        Accounts.signUp("emma");
        String token = mPrefs.readAccessToken();
        // a base64 refresh token, as token servers often issue
        String refresh = "r+Ef/9w==";
        // The three changes are made under the server's monitor, as in the upload test, so they
        // apply together: the user's existing refresh tokens are removed, the new one maps to her,
        // and access tokens expire.
        synchronized (mServer) {
            mServer.refreshTokens.values().removeIf("emma"::equals);
            mServer.refreshTokens.put(refresh, "emma");
            mServer.expireAccessTokens();
        }
        // The stored auth is rebuilt from JSON to pair the current, now expired, access token with
        // the new refresh token.
        mPrefs.putAuth(new Gson().fromJson("{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\","
                + "\"expires_in\":\"3600\",\"refresh_token\":\"" + refresh + "\"}", OAuthToken.class));

        Object profile = call(TalkProfile.class, cb -> new UserManager().getUsersTalk(cb));

        // The message shows the exception if the refresh failed.
        assertTrue(String.valueOf(profile), profile instanceof TalkProfile);
        assertTrue(mServer.accessTokens.containsKey(mPrefs.readAccessToken()));
    }

    @Test
    public void serverErrorsCarryTheirCodeAndDescription() {
        // The server rejects this sign-up, and the exception carries the server's code and
        // description.
        Object failed = call(Void.class, cb -> new UserManager().createUser("carl.code", "kakao", false, true, false, false, cb));
        CzServerException e = (CzServerException) failed;
        assertEquals(-31005, e.code());
        assertEquals("Required agreements are not checked", e.message());
    }

    @Test
    public void anErrorPageThatIsNotJsonStillReachesOnFailed() {
        // With an error page that is not JSON, the failure still reaches onFailed: the code comes
        // from the HTTP response and the message stays null.
        mServer.proxyError = 502;

        Object failed = call(Void.class, cb -> new UserManager().createUser("finn.code", "kakao", true, true, false, false, cb));

        CzServerException e = (CzServerException) failed;
        assertEquals(502, e.response().code());
        assertNull(e.message());
    }

    @Test
    public void anExpiredTokenWithoutRefreshTokenLogsOut() {
        Accounts.signUp("dora");
        mServer.expireAccessTokens();
        String token = mPrefs.readAccessToken();
        // The auth is rebuilt without a refresh_token, so the expired token cannot be renewed; the
        // call must fail with INVALID_GRANT and leave the user logged out.
        mPrefs.clearAuth();
        mPrefs.putAuth(new Gson().fromJson("{\"access_token\":\"" + token
                + "\",\"token_type\":\"bearer\",\"expires_in\":\"3600\"}", OAuthToken.class));

        Object failed = call(TalkProfile.class, cb -> new UserManager().getUsersTalk(cb));

        assertEquals(CzServerException.INVALID_GRANT, ((CzServerException) failed).code());
        assertFalse(UserManager.isLoginned());
    }

    @Test
    public void aVideoWhoseTranscodingStatusFailsIsReportedFailed() throws Exception {
        File clip = new File(MainApplication.getInstance().getCacheDir(), "clip.mp4");
        // A few bytes are enough for the file body, since only the upload and the status answers
        // are checked.
        Files.write(clip.toPath(), new byte[] {0, 0, 0, 8, 'f', 'r', 'e', 'e'});
        AtomicReference<Object> result = new AtomicReference<>();
        new AppController().uploadMediaInfo(clip.getPath(), "video/mp4", "400:400:0:0", new RequestListener<JsonObject>() {
            @Override
            public void onSuccess(JsonObject upload) {
                result.set(upload);
            }

            @Override
            public void onFailed(Exception e) {
                // A null exception is stored as text, so the wait still ends and the cast below
                // fails visibly.
                result.set(e == null ? "no exception" : e);
            }
        });
        // Waits until the server has recorded the upload before removing it.
        Waits.until("the upload", () -> !mServer.uploads.isEmpty());
        synchronized (mServer) {
            // the upload server loses the video, so its transcoding status answers 404
            mServer.uploads.clear();
        }

        // the status is asked once a second
        Waits.until("the transcoding failure", () -> {
            // Each poll moves the main looper's clock on by a second, so the next status request
            // goes out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return result.get() != null;
        });
        assertEquals(CzServerException.NOT_FOUND_RESOURCE, ((CzServerException) result.get()).code());
    }
}
