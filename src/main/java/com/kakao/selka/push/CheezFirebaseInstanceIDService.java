package com.kakao.selka.push;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.kakao.selka.manager.ServiceManager;
import com.kakao.selka.util.L;

public class CheezFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        // Each token refresh re-sends the push token to the server. Only a failure is logged.
        ServiceManager.syncPushToken().subscribe(response -> { }, L::e);
    }
}
