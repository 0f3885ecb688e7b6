/* Stand-in for the Kakao user-management SDK (not served): hears the end of a logout, whatever its outcome. */
package com.kakao.usermgmt.callback;

import com.kakao.auth.ApiResponseCallback;
import com.kakao.network.ErrorResult;

public abstract class LogoutResponseCallback extends ApiResponseCallback<Long> {

    public abstract void onCompleteLogout();

    @Override
    public void onSuccess(Long result) {
    }

    @Override
    public void onFailure(ErrorResult errorResult) {
    }

    @Override
    public void onSessionClosed(ErrorResult errorResult) {
    }

    @Override
    public void onNotSignedUp() {
    }

    /**
     * The logout counts as complete however the request ended.
     */
    @Override
    public void onDidEnd() {
        onCompleteLogout();
    }
}
