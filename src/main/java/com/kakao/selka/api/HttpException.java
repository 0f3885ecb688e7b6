package com.kakao.selka.api;

import retrofit2.Response;

/**
 * Exception for a non-2xx HTTP response (or a response the caller gave up on), keeping the status
 * and the whole response.
 */
public class HttpException extends Exception {

    private final int code;
    private final String message;
    private final transient Response<?> response;

    public HttpException(Response<?> response) {
        super("HTTP " + response.code() + " " + response.message());
        this.code = response.code();
        this.message = response.message();
        this.response = response;
    }

    /**
     * HTTP status code.
     */
    public int code() {
        return code;
    }

    /**
     * HTTP status message.
     */
    public String message() {
        return message;
    }

    /**
     * The full HTTP response.
     */
    public Response<?> response() {
        return response;
    }
}
