/*
 * Checks each failed response for a numeric "x-errorcode" header and acts on two codes; any other
 * response passes through unchanged. On an invalid grant, if another thread has already stored a
 * different token, the call is retried with that token. Otherwise the stored refresh token is
 * posted to the oauth endpoint, and the original request is retried with the new access token.
 * With no refresh token, or on an invalid social account, user info is cleared. Refreshes are
 * serialized on one static lock shared by all instances.
 */
package com.kakao.selka.api.interceptors;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.kakao.selka.MainApplication;
import com.kakao.selka.api.CzServerException;
import com.kakao.selka.api.model.OAuthToken;
import com.kakao.selka.common.AppPreferences;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Handle Call Fail
 */
public class CzServerErrorHandler implements Interceptor {

    /**
     * Static, so every handler instance in the process shares it and only one refresh or token
     * check runs at a time.
     */
    private static final Object oAuthRefreshLock = new Object();

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Response originalResponse = chain.proceed(originalRequest);
        if (originalResponse.isSuccessful()) {
            return originalResponse;
        }
        // A missing or empty error code, or one that does not parse as an integer, returns the
        // failed response untouched.
        String errorCodeString = originalResponse.header("x-errorcode");
        if (TextUtils.isEmpty(errorCodeString)) {
            return originalResponse;
        }
        int errorCode;
        try {
            errorCode = Integer.parseInt(errorCodeString);
        } catch (NumberFormatException e) {
            return originalResponse;
        }

        AppPreferences prefs = MainApplication.getInstance().getAppPreferences();
        switch (errorCode) {
            case CzServerException.INVALID_GRANT:
                // serialize token refreshes; another request may already have refreshed the token
                synchronized (oAuthRefreshLock) {
                    // This is the token the failed request was sent with, as set by the request
                    // header injector.
                    String requestToken = originalRequest.header(CzRequestHeaderInjector.REQUEST_HEADER_AUTHORIZATION);
                    String storedToken = prefs.readAccessToken();
                    // Differing tokens mean another request refreshed while this one waited for
                    // the lock, so the call is retried instead of refreshed again; e.g. sent with
                    // token A while the store now holds B, the call is retried with B.
                    if (!TextUtils.isEmpty(requestToken)
                            && !TextUtils.isEmpty(storedToken)
                            && !requestToken.equals(storedToken)) {
                        // The failed response is closed before the same chain is used to make a
                        // second call.
                        originalResponse.close();
                        originalResponse = retryOriginalCall(chain, storedToken);
                    } else {
                        String refreshToken = prefs.readRefreshToken();
                        if (TextUtils.isEmpty(refreshToken)) {
                            // Without a refresh token the session cannot be recovered, so user
                            // info is cleared and the original failed response is returned.
                            prefs.clearUserInfo();
                        } else {
                            originalResponse.close();
                            originalResponse = refreshOauthAndRetry(chain);
                        }
                    }
                }
                break;
            case CzServerException.INVALID_SOCIAL_ACCOUNT:
                prefs.clearUserInfo();
                break;
        }
        return originalResponse;
    }

    /**
     * Copies the chain's original request, replacing only the Authorization header, and sends it
     * again; the retry's response becomes the result whether it succeeds or not.
     */
    private Response retryOriginalCall(Chain chain, String requestToken) throws IOException {
        Request originalRequest = chain.request();
        Request request = originalRequest.newBuilder()
                .header(CzRequestHeaderInjector.REQUEST_HEADER_AUTHORIZATION, requestToken)
                .build();
        return chain.proceed(request);
    }

    /**
     * A failed refresh response is returned to the caller in place of the original error, and no
     * retry is made.
     */
    private Response refreshOauthAndRetry(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        AppPreferences prefs = MainApplication.getInstance().getAppPreferences();
        // The access token is cleared before the refresh, so a failed refresh leaves no old access
        // token stored.
        prefs.clearAccessToken();
        Request oauthRequest = createOauthRequest(originalRequest, prefs.readRefreshToken());
        Response oauthResponse = chain.proceed(oauthRequest);
        if (oauthResponse.isSuccessful()) {
            // update oauth token.
            Gson gson = new Gson();
            OAuthToken oAuthToken = gson.fromJson(oauthResponse.body().charStream(), OAuthToken.class);
            // The new token is stored here, so later requests, and the token comparison under the
            // lock, see it.
            prefs.putAuth(oAuthToken);
            oauthResponse.close();
            // retry
            return retryOriginalCall(chain, oAuthToken.getAccessToken());
        } else {
            return oauthResponse;
        }
    }

    private Request createOauthRequest(Request originalRequest, String refreshToken) {
        HttpUrl originalUrl = originalRequest.url();
        HttpUrl url = new HttpUrl.Builder()
                .scheme(originalUrl.scheme())
                .host(originalUrl.host())
                .port(originalUrl.port())
                .addPathSegment("oauth")
                .build();
        // The two fixed values are added pre-encoded; the refresh token goes through add(), which
        // form-encodes it.
        FormBody body = new FormBody.Builder()
                .addEncoded("grant_type", "refresh_token")
                .addEncoded("client_id", "YOUR_CLIENT_ID")
                .add("refresh_token", refreshToken)
                .build();
        return originalRequest.newBuilder()
                .removeHeader(CzRequestHeaderInjector.REQUEST_HEADER_AUTHORIZATION)
                .url(url)
                .method("POST", body)
                .build();
    }
}
