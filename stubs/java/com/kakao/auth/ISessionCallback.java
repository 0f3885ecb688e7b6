/* Stand-in for the Kakao sign-in SDK (not served): hears whether opening a session worked. */
package com.kakao.auth;

import com.kakao.util.exception.KakaoException;

public interface ISessionCallback {
    void onSessionOpened();

    void onSessionOpenFailed(KakaoException exception);
}
