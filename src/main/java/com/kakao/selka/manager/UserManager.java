/*
 * Handles the account lifecycle against the app server: sign-up, a membership check, login with a
 * Kakao token, fetching the talk profile, withdrawal and logout. Login state is read from the
 * access token stored in AppPreferences. Each call that changes the account writes or clears that
 * storage, then waits for ServiceManager.syncApp() to finish before it reports success. The
 * callback-based calls check the token first and fail at once, without a request, when it is
 * missing.
 */
package com.kakao.selka.manager;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.kakao.selka.MainApplication;
import com.kakao.selka.api.CzCallback;
import com.kakao.selka.api.CzNetwork;
import com.kakao.selka.api.CzResponse;
import com.kakao.selka.api.CzServerException;
import com.kakao.selka.api.model.OAuthToken;
import com.kakao.selka.api.model.TalkProfile;
import com.kakao.selka.api.model.UsersResponse;
import com.kakao.selka.common.AppPreferences;
import com.kakao.selka.util.Util;

import io.reactivex.Completable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;

public class UserManager extends BaseManager {

    private static final String CLIENT_ID = "YOUR_CLIENT_ID";

    public UserManager() {
    }

    /**
     * A null or empty stored access token both count as logged out; any other value counts as
     * logged in.
     */
    public static boolean isLoginned() {
        return !TextUtils.isEmpty(MainApplication.getInstance().getAppPreferences().readAccessToken());
    }

    public void createUser(String codeOrToken, String from, boolean termAgreed, boolean privacyAgreed, boolean locationAgreed, boolean eventsAgreed,
                           final CzCallback<Void> callback) {
        // A blank code fails synchronously through the callback, so callers must expect onFailed
        // before this method returns.
        if (Util.stringIsBlank(codeOrToken)) {
            callback.onFailed(CzServerException.makeNonTokenException());
            return;
        }
        final JsonObject json = new JsonObject();
        json.addProperty("grant_type", "authorization_code");
        json.addProperty("from", from);
        json.addProperty("code", codeOrToken);
        json.addProperty("client_id", CLIENT_ID);
        json.addProperty("terms_agreed", termAgreed);
        json.addProperty("privacy_agreed", privacyAgreed);
        json.addProperty("location_agreed", locationAgreed);
        json.addProperty("events_agreed", eventsAgreed);

        // User and token are stored before the sync starts. If the sync then fails, the caller
        // gets a wrapped Exception even though the new credentials stay stored.
        CzNetwork.czApi().users(json).enqueue(new CzCallback<UsersResponse>() {
            @Override
            public void onSuccess(UsersResponse result) {
                AppPreferences appPreferences = MainApplication.getInstance().getAppPreferences();
                appPreferences.putUser(result.user);
                appPreferences.putAuth(result.token);
                ServiceManager.syncApp().subscribe(
                        () -> callback.onSuccess(null),
                        throwable -> callback.onFailed(new Exception(throwable)));
            }

            @Override
            public void onFailed(Exception t) {
                // Runs the base class's failure handling before passing the same exception to the
                // caller.
                super.onFailed(t);
                callback.onFailed(t);
            }
        });
    }

    public void isJoinedKakaoUser(String kakaoOAuthToken, CzCallback<CzResponse> callback) {
        if (Util.stringIsBlank(kakaoOAuthToken)) {
            callback.onFailed(CzServerException.makeNonTokenException());
            return;
        }
        CzNetwork.czApi().usersExist("kakao", kakaoOAuthToken).enqueue(callback);
    }

    public static Completable loadUserInfoWithKakao(String oAuthToken) {
        // A null or empty token yields an already-failed Completable, so no request is made.
        if (TextUtils.isEmpty(oAuthToken)) {
            return Completable.error(new IllegalArgumentException());
        }
        // Because observeOn comes first, the token write and the syncApp subscription run on the
        // main thread. concatMap starts the sync only after the token is stored, and
        // ignoreElements drops the sync's Boolean so subscribers see only completion or the first
        // error.
        return CzNetwork.czApi().oauthObservable(
                "authorization_code", "kakao", oAuthToken, CLIENT_ID)
                .observeOn(AndroidSchedulers.mainThread())
                .concatMap((Function<OAuthToken, ObservableSource<Boolean>>) oAuthToken1 -> {
                    AppPreferences appPreferences = MainApplication.getInstance().getAppPreferences();
                    appPreferences.putAuth(oAuthToken1);
                    return ServiceManager.syncApp().toObservable();
                })
                .ignoreElements();
    }

    public void getUsersTalk(CzCallback<TalkProfile> callback) {
        // Requires a stored access token; otherwise the failure is reported without a request.
        if (!isLoginned()) {
            callback.onFailed(CzServerException.makeNonTokenException());
            return;
        }
        CzNetwork.czApi().usersTalk().enqueue(callback);

    }

    public void quitService(CzCallback<Void> callback) {
        if (!isLoginned()) {
            callback.onFailed(CzServerException.makeNonTokenException());
            return;
        }
        // 회원 탈퇴
        CzNetwork.czApi().deleteUsers().enqueue(new CzCallback<CzResponse>() {
            @Override
            public void onSuccess(CzResponse result) {
                // The base class's success handling runs before local user data is cleared.
                super.onSuccess(result);
                AppPreferences appPreferences = MainApplication.getInstance().getAppPreferences();
                // 회원정보 제거
                appPreferences.clearUserInfo();
                // 설정 정보 fetch
                ServiceManager.syncApp().subscribe(
                        () -> callback.onSuccess(null),
                        throwable -> callback.onFailed(new Exception(throwable)));
            }

            @Override
            public void onFailed(Exception t) {
                // A failed withdrawal leaves stored user info in place, unlike a failed logout.
                callback.onFailed(t);
            }
        });
    }

    public void logoutService(CzCallback<Void> callback) {
        if (!isLoginned()) {
            // Even with no token, any leftover user info is cleared before the failure is
            // reported.
            AppPreferences appPreferences = MainApplication.getInstance().getAppPreferences();
            appPreferences.clearUserInfo();
            callback.onFailed(CzServerException.makeNonTokenException());
            return;
        }
        CzNetwork.czApi().usersLogout().enqueue(new CzCallback<CzResponse>() {
            @Override
            public void onSuccess(CzResponse result) {
                AppPreferences appPreferences = MainApplication.getInstance().getAppPreferences();
                // 회원정보 제거
                appPreferences.clearUserInfo();
                // 설정 정보 fetch
                ServiceManager.syncApp().subscribe(
                        () -> callback.onSuccess(null),
                        throwable -> callback.onFailed(new Exception(throwable)));
            }

            @Override
            public void onFailed(Exception t) {
                // Local user info is cleared even when the server logout fails, so the device ends
                // logged out either way. The sync is skipped on this path and the caller receives
                // the original error.
                AppPreferences appPreferences = MainApplication.getInstance().getAppPreferences();
                // 회원정보 제거
                appPreferences.clearUserInfo();
                callback.onFailed(t);
            }
        });
    }
}
