/*
 * Asks the server for app state and fans its JSON response out to three independent handlers that
 * write AppPreferences. The first stores notice and event counters, the upgrade flags, the event
 * management ids and the agreements. The second refetches the app config only when the server's
 * config UUID differs from the stored one. The third re-sends the Firebase push token when the
 * server does not report it as valid. The response observable is shared among its subscribers, and
 * each handler logs its own errors instead of passing them on.
 */
package com.kakao.selka.manager;

import android.app.Application;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.kakao.selka.MainApplication;
import com.kakao.selka.api.CzNetwork;
import com.kakao.selka.api.CzResponse;
import com.kakao.selka.api.model.Agreements;
import com.kakao.selka.api.model.AppConfig;
import com.kakao.selka.common.AppPreferences;
import com.kakao.selka.util.L;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class ServiceManager extends BaseManager {
    private static final String RESPONSE_KEY_APP_RELEASE_VERSION_CHECK = "app_release_version_check";
    private static final String RESPONSE_KEY_NOTICE_LAST_ID = "notice_last_id";
    private static final String RESPONSE_KEY_NOTICE_COUNT = "notice_count";
    private static final String RESPONSE_KEY_EVENT_LAST_ID = "event_last_id";
    private static final String RESPONSE_KEY_EVENT_COUNT = "event_count";
    private static final String RESPONSE_KEY_NEED_APP_UPGRADE = "need_app_upgrade";
    private static final String RESPONSE_KEY_APP_CONFIG_UUID = "app_config_uuid";
    private static final String RESPONSE_KEY_EVENT_MANAGEMENT_IDS = "event_management_ids";
    private static final String RESPONSE_KEY_AGREEMENTS = "agreements";
    private static final String RESPONSE_KEY_VALID_PUSH_TOKEN = "valid_push_token";

    /**
     * 첫 체츠 접속인지 여부를 반환한다.
     */
    public static boolean isFirstCheezStart(Application application) {
        // The cast assumes the given Application is MainApplication; any other subclass throws
        // ClassCastException here.
        return ((MainApplication)application).getAppPreferences().readIsFirstStartAndClear();
    }

    /**
     * 서버에 앱 상태를 물어보고 필요한 경우 Preference를 갱신한다.
     */
    public static Completable syncApp() {
        MainApplication app = MainApplication.getInstance();
        AppPreferences pref = app.getAppPreferences();

        // When the stored version differs from this literal, the literal is stored and the config
        // UUID is emptied. The appConfig filter below then sees a mismatch against any non-empty
        // response UUID and fetches the config again.
        if (!TextUtils.equals(pref.readVersion(),"1.2.4")) {
            pref.putVersion("1.2.4");
            pref.putAppConfigUUID("");
        }

        // share() multicasts the response to the three subscribers below; without it each
        // subscribe would send its own main request. Observing on the main thread means all
        // handlers write preferences from that thread.
        Observable<JsonObject> main = CzNetwork.czApi().mainObservable(pref.readNoticeId(), pref.readEventId()).observeOn(AndroidSchedulers.mainThread()).share();

        // 앱 상태를 처리한다
        main.subscribe(jsonObject -> {
            boolean appReleaseVersionCheck = false;
            // A flag becomes true only when its key is present and true, so a missing key counts
            // as false; the counters below default to 0 when absent.
            if (jsonObject.has(RESPONSE_KEY_APP_RELEASE_VERSION_CHECK) && jsonObject.get(RESPONSE_KEY_APP_RELEASE_VERSION_CHECK).getAsBoolean()) {
                appReleaseVersionCheck = true;
            }
            int noticeLastId = 0;
            if (jsonObject.has(RESPONSE_KEY_NOTICE_LAST_ID)) {
                noticeLastId = jsonObject.get(RESPONSE_KEY_NOTICE_LAST_ID).getAsInt();
            }
            int noticeCount = 0;
            if (jsonObject.has(RESPONSE_KEY_NOTICE_COUNT)) {
                noticeCount = jsonObject.get(RESPONSE_KEY_NOTICE_COUNT).getAsInt();
            }
            int eventLastId = 0;
            if (jsonObject.has(RESPONSE_KEY_EVENT_LAST_ID)) {
                eventLastId = jsonObject.get(RESPONSE_KEY_EVENT_LAST_ID).getAsInt();
            }
            int eventCount = 0;
            if (jsonObject.has(RESPONSE_KEY_EVENT_COUNT)) {
                eventCount = jsonObject.get(RESPONSE_KEY_EVENT_COUNT).getAsInt();
            }
            boolean needAppUpgrade = false;
            if (jsonObject.has(RESPONSE_KEY_NEED_APP_UPGRADE) && jsonObject.get(RESPONSE_KEY_NEED_APP_UPGRADE).getAsBoolean()) {
                needAppUpgrade = true;
            }

            JsonArray eventManagementIds = null;
            if (jsonObject.has(RESPONSE_KEY_EVENT_MANAGEMENT_IDS)) {
                eventManagementIds = jsonObject.get(RESPONSE_KEY_EVENT_MANAGEMENT_IDS).getAsJsonArray();
            }
            // The set stays empty rather than null when the key is absent, so putAppStatus always
            // receives a set.
            Set<String> ids = new HashSet<>();
            if (eventManagementIds != null) {
                for (JsonElement eventManagementId : eventManagementIds) {
                    ids.add(eventManagementId.getAsString());
                }
            }
            pref.putAppStatus(appReleaseVersionCheck, noticeLastId, noticeCount, eventLastId, eventCount, needAppUpgrade, ids);

            // Absent agreements clear the stored ones rather than leaving earlier values in place.
            if (jsonObject.has(RESPONSE_KEY_AGREEMENTS)) {
                pref.putAgreements(new Gson().fromJson(jsonObject.get(RESPONSE_KEY_AGREEMENTS), Agreements.class));
            } else {
                pref.clearAgreements();
            }

        }, throwable -> {
            L.e(throwable);
        });

        // appConfig를 처리한다
        main.filter(json -> {
            // A missing UUID compares as the empty string. With stored "a" and response "b" the
            // item passes and the config is fetched; with "a" and "a" it is dropped and no config
            // request is made.
            String responseUUID = json.has(RESPONSE_KEY_APP_CONFIG_UUID) ? json.get(RESPONSE_KEY_APP_CONFIG_UUID).getAsString() : "";
            String lapUUID = pref.readAppConfigUUID();
            return !lapUUID.equals(responseUUID);
        }).flatMap(jsonObject -> {
            // The response UUID is stored before the config request is sent.
            pref.putAppConfigUUID(jsonObject.get(RESPONSE_KEY_APP_CONFIG_UUID).getAsString());
            return CzNetwork.czApi().appConfigsSingle(app.getOS(), app.getAppVersion(), app.getMCCMNC()).toObservable();
        }).subscribe(jsonObjectConfig -> {
            // Only the url.kage.upload object of the config response is parsed into AppConfig and
            // stored; the rest of the response is ignored.
            final JsonElement elm = jsonObjectConfig.get("url").getAsJsonObject().get("kage").getAsJsonObject().get("upload");
            pref.putAppConfig(new Gson().fromJson(elm, AppConfig.class));
        }, throwable -> {
            L.e(throwable);
        });

        // pushToken을 처리한다
        main.filter(jsonObject -> {
            // Passes when the key is missing or false, so a response without the flag also
            // triggers a token upload.
            return !jsonObject.has(RESPONSE_KEY_VALID_PUSH_TOKEN) || !jsonObject.get(RESPONSE_KEY_VALID_PUSH_TOKEN).getAsBoolean();
        }).flatMap(jsonObject -> {
            return syncPushToken().toObservable();
        }).subscribe(response -> {

            L.debug("Rx", response.toString());

        }, throwable -> {
            L.e(throwable);
        });

        // The returned Completable reports only completion or error of the shared response.
        // Failures inside the three handlers are logged and never reach the caller.
        return main.ignoreElements();
    }

    public static Single<CzResponse> syncPushToken() {
        // An empty or null token deletes the Firebase instance id, which is called directly on the
        // current thread, and then fails the Single with IllegalArgumentException. A present token
        // is sent through pushTokens.
        String token = FirebaseInstanceId.getInstance().getToken();

        if (TextUtils.isEmpty(token)) {
            try {
                L.d("Delete InstanceId");
                FirebaseInstanceId.getInstance().deleteInstanceId();
            } catch (IOException e) {
                L.e(e);
            }

            IllegalArgumentException exception = new IllegalArgumentException("Fii Token is empty");
            L.e(exception);
            return Single.error(exception);
        } else {
            return CzNetwork.czApi().pushTokens(token);
        }
    }
}
