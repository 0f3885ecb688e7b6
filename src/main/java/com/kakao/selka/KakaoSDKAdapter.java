package com.kakao.selka;

import com.kakao.auth.IApplicationConfig;
import com.kakao.auth.KakaoAdapter;

/**
 * Adapter handed to KakaoSDK.init in MainApplication.onCreate. The application itself is the
 * IApplicationConfig (top activity and application context); sessions use the SDK's default
 * session config.
 */
public class KakaoSDKAdapter extends KakaoAdapter {

    /**
     * Non-null: KakaoSDK.init runs in MainApplication.onCreate after the instance is set.
     */
    @Override
    public IApplicationConfig getApplicationConfig() {
        return MainApplication.getInstance();
    }
}
