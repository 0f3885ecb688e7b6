/*
 * Adds the app's standard headers to every outgoing OkHttp request, then passes it down the chain.
 * These headers are a JSON Accept type, language, user agent, device info, a fixed API level,
 * network operator code and time-zone offset, all read from the application singleton. A stored,
 * non-empty access token is also sent as the Authorization header.
 */
package com.kakao.selka.api.interceptors;

import android.text.TextUtils;

import com.kakao.selka.MainApplication;
import com.kakao.selka.common.AppPreferences;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class CzRequestHeaderInjector implements Interceptor {

    private static final String CHEEZ_API_LEVEL = "3";
    /**
     * Public because the error-handling interceptor reads and replaces this same header when it
     * retries a call.
     */
    public static final String REQUEST_HEADER_AUTHORIZATION = "Authorization";
    private static final String REQUEST_HEADER_ACCEPT = "Accept";
    private static final String REQUEST_HEADER_USER_AGENT = "User-Agent";
    private static final String REQUEST_HEADER_X_KAKAO_DEVICE_INFO = "X-Kakao-DeviceInfo";
    private static final String REQUEST_HEADER_X_KAKAO_API_LEVEL = "X-Kakao-ApiLevel";
    private static final String REQUEST_HEADER_X_KAKAO_MCCMNC = "X-Kakao-MCCMNC";
    private static final String REQUEST_HEADER_X_KAKAO_TZOFFSET = "X-Kakao-TZOffset";
    private static final String REQUEST_HEADER_ACCEPT_LANGUAGE = "Accept-Language";

    @Override
    public Response intercept(final Chain chain) throws IOException {
        MainApplication application = MainApplication.getInstance();
        // header() replaces any value already set under the same name rather than adding a second
        // one, so these values override whatever the caller put on the request.
        Request.Builder requestBuilder = chain.request().newBuilder()
                .header(REQUEST_HEADER_ACCEPT, "application/json")
                .header(REQUEST_HEADER_ACCEPT_LANGUAGE, application.getLanguage())
                .header(REQUEST_HEADER_USER_AGENT, application.getUserAgent())
                .header(REQUEST_HEADER_X_KAKAO_DEVICE_INFO, "Android:" + application.getDeviceUniqueID())
                .header(REQUEST_HEADER_X_KAKAO_API_LEVEL, CHEEZ_API_LEVEL)
                .header(REQUEST_HEADER_X_KAKAO_MCCMNC, application.getMCCMNC())
                .header(REQUEST_HEADER_X_KAKAO_TZOFFSET, application.getTZOffset());
        AppPreferences pref = application.getAppPreferences();
        String token = pref.readAccessToken();
        // A null or empty token skips the header entirely, so calls made before login carry no
        // Authorization at all.
        if (!TextUtils.isEmpty(token)) {
            requestBuilder
                    .header(REQUEST_HEADER_AUTHORIZATION, token);
        }
        return chain.proceed(requestBuilder.build());
    }
}
