package com.kakao.selka.api;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import retrofit2.Response;

/**
 * Exception from server error (When {@link Response#isSuccessful()} is false)
 * <p>
 * A server error, identified by the {@link #HEADER_X_ERROR_CODE} header.
 */
public class CzServerException extends Exception {

    /**
     * These are values of the x-errorcode header. Compare them by value, because declaration order
     * is not numeric order.
     */
    public static final int INVALID_REQUEST = -10000;
    public static final int FORBIDDEN = -10001;
    public static final int NOT_FOUND_RESOURCE = -10002;
    public static final int INTERNAL_ERROR = -10003;
    public static final int SERVICE_UNAVAILABLE = -10004;
    public static final int UNSUPPORTED_VERSION = -10005;
    public static final int MAINTENANCE = -10006;
    public static final int INVALID_CLIENT = -20000;
    public static final int UNAUTHORIZED_CLIENT = -20001;
    public static final int INVALID_GRANT = -20002;
    public static final int UNSUPPORTED_GRANT_TYPE = -20003;
    public static final int USER_NOT_FOUND = -31000;
    public static final int USER_ALREADY_EXISTS = -31001;
    public static final int INVALID_SOCIAL_ACCOUNT = -30000;
    public static final int NOT_TALK_USER = -30001;
    public static final int TALK_INTERNAL_ERROR = -30002;
    public static final int ACCOUNT_INTERNAL_ERROR = -30003;
    public static final int NEED_TALK_UPGRADE = -30005;
    public static final int CAPRI_INTERNAL_ERROR = -30004;
    public static final int SOCIAL_ACCOUNT_ONLY_ONE_EXISTS = -31002;
    public static final int SOCIAL_ACCOUNT_ALREADY_EXISTS = -31003;
    public static final int SOCIAL_ACCOUNT_ALREADY_USED_BY_ANOTHER = -31004;
    public static final int NOT_CHECKED_REQUIRED_AGREEMENT = -31005;
    public static final int INVALID_CIRCLE_ITEM_CODE = -32000;


    public static final String HEADER_X_ERROR_CODE = "x-errorcode";

    private final int code;
    private String message;
    private final transient Response<?> response;

    public CzServerException(Response<?> response) {
        // The cause is an HttpException wrapping the same response.
        super(new HttpException(response));
        String errCodeStr = response.headers().get(HEADER_X_ERROR_CODE);
        // A missing or empty header gives 0. A non-numeric value throws NumberFormatException out
        // of the constructor.
        this.code = TextUtils.isEmpty(errCodeStr) ? 0 : Integer.parseInt(errCodeStr);

        Gson gson = new Gson();
        // The error body is read as JSON into CzResponse, and message stays null when that yields
        // null or the body is not JSON.
        CzResponse czResp = null;
        try {
            czResp = gson.fromJson(response.errorBody().charStream(), CzResponse.class);
        } catch (JsonParseException e) {
            // Not JSON: czResp stays null.
        }
        if (czResp != null) {
            this.message = czResp.getErrorDescription();
        }
        this.response = response;
    }

    /**
     * This constructor sets no cause and no response, so response() returns null.
     */
    public CzServerException(int code, String msg) {
        this.code = code;
        this.message = msg;
        this.response = null;
    }

    /**
     * Server error code from the {@link #HEADER_X_ERROR_CODE} header (0 if absent).
     */
    public int code() {
        return code;
    }

    /**
     * Server error description.
     */
    public String message() {
        return message;
    }

    /**
     * The full HTTP response. This may be null.
     */
    public Response<?> response() {
        return response;
    }

    /**
     * Uses INVALID_REQUEST with an empty message and no response.
     */
    public static CzServerException makeNonTokenException() {
        return new CzServerException(CzServerException.INVALID_REQUEST, "");
    }
}
