/* Stand-in for the Kakao sign-in SDK (not served): how sessions are opened. */
package com.kakao.auth;

public interface ISessionConfig {
    /**
     * The login button opens the session with the first of these.
     */
    AuthType[] getAuthTypes();

    boolean isUsingWebviewTimer();

    boolean isSecureMode();

    ApprovalType getApprovalType();

    boolean isSaveFormData();
}
