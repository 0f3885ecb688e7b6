/* Stand-in for the Kakao SDK utilities (not served): why opening a session failed. */
package com.kakao.util.exception;

public class KakaoException extends RuntimeException {

    public enum ErrorType {
        CANCELED_OPERATION,
        AUTHORIZATION_FAILED
    }

    private final ErrorType mErrorType;

    public KakaoException(ErrorType errorType, String message) {
        super(message);
        mErrorType = errorType;
    }

    /**
     * True when the user cancelled the login.
     */
    public boolean isCancledOperation() {
        return mErrorType == ErrorType.CANCELED_OPERATION;
    }
}
