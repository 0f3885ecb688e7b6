package com.kakao.selka.push;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.kakao.selka.manager.ServiceManager;

public class CheezFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        // Each token refresh re-sends the push token to the server. The result is not observed.
        ServiceManager.syncPushToken().subscribe();
    }
}
