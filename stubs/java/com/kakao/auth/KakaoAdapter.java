/* Stand-in for the Kakao sign-in SDK (not served): the app's configuration handed to KakaoSDK.init. */
package com.kakao.auth;

public abstract class KakaoAdapter {

    /**
     * By default sessions open with KAKAO_LOGIN_ALL.
     */
    public ISessionConfig getSessionConfig() {
        return new ISessionConfig() {
            @Override
            public AuthType[] getAuthTypes() {
                return new AuthType[] {AuthType.KAKAO_LOGIN_ALL};
            }

            @Override
            public boolean isUsingWebviewTimer() {
                return false;
            }

            @Override
            public boolean isSecureMode() {
                return false;
            }

            @Override
            public ApprovalType getApprovalType() {
                return ApprovalType.INDIVIDUAL;
            }

            @Override
            public boolean isSaveFormData() {
                return true;
            }
        };
    }

    public abstract IApplicationConfig getApplicationConfig();
}
