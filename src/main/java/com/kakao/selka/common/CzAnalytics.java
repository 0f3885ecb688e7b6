/*
 * Forwards app analytics to three backends, Firebase Analytics, Crashlytics Answers and a Kinsight
 * session, all held in static fields that init sets up. init must run first with a non-null
 * context, and it also starts a background task that later hands the advertising ID to the
 * Kinsight session. Activity lifecycle calls are mirrored onto the Kinsight session. The typed
 * event helpers build a Bundle of string values and funnel it through the private event(String,
 * Bundle), which sends each event to every backend.
 */
package com.kakao.selka.common;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kakao.kinsight.sdk.android.KinsightSession;
import com.kakao.selka.MainApplication;
import com.kakao.selka.manager.UserManager;
import com.kakao.selka.util.L;

import java.io.IOException;
import java.util.HashMap;

public class CzAnalytics {

    public static final String METHOD_KAKAO_TALK = "KakaoTalk";

    /**
     * Stays null until init runs with a non-null context, and the event methods use it without a
     * null check.
     */
    private static FirebaseAnalytics mInstance;
    private static KinsightSession mKinsight;

    /**
     * A null context leaves every field untouched, so later calls keep whatever an earlier init
     * set. Only the application context is stored in the static fields, never the caller's own
     * context.
     */
    public static void init(Context context) {
        if (context != null) {
            mInstance = FirebaseAnalytics.getInstance(context.getApplicationContext());
            // The user ID is set only for a logged-in user, and the value sent is the device
            // unique ID.
            if (UserManager.isLoginned()) {
                mInstance.setUserId(MainApplication.getInstance().getDeviceUniqueID());
            }

            mKinsight = new KinsightSession(context.getApplicationContext());

            // The advertising ID lookup runs off the main thread, and its result reaches mKinsight
            // later in onPostExecute.
            AdvertisingIdGetter advertisingIdGetter = new AdvertisingIdGetter();
            advertisingIdGetter.execute(context);

        }
    }

    /**
     * The lifecycle methods and screen below only forward to the Kinsight session, and they do
     * nothing before init.
     */
    public static void onCreate() {
        if (mKinsight != null) {
            mKinsight.open();
        }
    }

    public static void onResume() {
        if (mKinsight != null) {
            mKinsight.resume();
        }
    }

    public static void onPause() {
        if (mKinsight != null) {
            mKinsight.pause();
        }
    }

    public static void onDestroy() {
        if (mKinsight != null) {
            mKinsight.close();
        }
    }

    public static void screen(String name) {
        if (mKinsight != null) {
            mKinsight.tagScreen(name);
        }
    }

    /**
     * Answers records every attempt with its outcome, while Firebase gets a LOGIN event only on
     * success. A successful login also emits the custom LOGGED_IN event, which goes through
     * event(String, Bundle) and so reaches Firebase, Kinsight and Answers a second time.
     */
    public static void eventLogin(String method, boolean success) {
        if (CzAnalytics.isSkipped()) return;

        Answers.getInstance().logLogin(
                new LoginEvent()
                        .putMethod(method)
                        .putSuccess(success)
        );
        if (success) {
            Bundle bundle = new Bundle(1);
            bundle.putString(FirebaseAnalytics.Param.METHOD, method);
            mInstance.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
            event(Event.LOGGED_IN);
        }
    }

    /**
     * Same split as eventLogin: Answers logs both outcomes, Firebase gets SIGN_UP only on success,
     * and no extra custom event is sent.
     */
    public static void eventSignUp(String method, boolean success) {
        if (CzAnalytics.isSkipped()) return;

        Answers.getInstance().logSignUp(
                new SignUpEvent()
                        .putMethod(method)
                        .putSuccess(success)
        );
        if (success) {
            Bundle bundle = new Bundle(1);
            bundle.putString(FirebaseAnalytics.Param.METHOD, method);
            mInstance.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
        }
    }

    /**
     * Sends BRIDGE_SHARE with the channel stored under the key method and the sticker and filter
     * under the same keys that eventSave uses.
     */
    public static void eventShare(String channel, String stickerName, String stickerType, String filterId) {
        if (CzAnalytics.isSkipped()) return;

        Bundle bundle = new Bundle(4);
        bundle.putString("method", channel);
        bundle.putString("type", stickerType);
        bundle.putString("filter_id", filterId);
        bundle.putString("sticker_name", stickerName);

        event(Event.BRIDGE_SHARE, bundle);
    }

    public static void eventSave(String stickerName, String stickerType, String filterId) {
        if (CzAnalytics.isSkipped()) return;

        Bundle bundle = new Bundle(3);
        bundle.putString("type", stickerType);
        bundle.putString("filter_id", filterId);
        bundle.putString("sticker_name", stickerName);

        event(Event.BRIDGE_SAVE, bundle);
    }

    public static void event(String event) {
        event(event, (Bundle) null);
    }

    /**
     * Wraps a single value under the key label, so the event carries exactly one attribute on
     * every backend.
     */
    public static void event(String event, String label) {
        Bundle bundle = new Bundle(1);
        bundle.putString("label", label);
        event(event, bundle);
    }

    /**
     * Every overload ends here. Firebase receives the Bundle itself, while for Kinsight and
     * Answers the same keys are copied into a HashMap and into CustomEvent attributes. Each value
     * is read with getString, so a non-String entry would be copied as null; every Bundle built in
     * this class holds only strings. A null Bundle sends the bare event name to Kinsight and a
     * CustomEvent with no attributes to Answers.
     */
    private static void event(String event, Bundle bundle) {
        if (CzAnalytics.isSkipped()) return;

        L.d("event = %s, %s", event, bundle);
        mInstance.logEvent(event, bundle);

        CustomEvent customEvent = new CustomEvent(event);
        if (bundle != null) {
            HashMap<String, Object> map = new HashMap<>(bundle.size());

            for (String key : bundle.keySet()) {
                map.put(key, bundle.getString(key));
                customEvent.putCustomAttribute(key, bundle.getString(key));
            }

            mKinsight.addEvent(event, map);

        } else {
            mKinsight.addEvent(event);
        }
        Answers.getInstance().logCustom(customEvent);
    }

    /**
     * Returns false, so the early returns guarded by it never fire and every event is sent.
     */
    private static boolean isSkipped() {
        return false;
    }

    public static boolean DEBUG_STAT = false;

    /**
     * Names passed as the event argument. The same string becomes the Firebase event name, the
     * Kinsight event and the Answers custom event name.
     */
    public interface Event {

        String LOGGED_IN = "logged_in";
        String SKIP_LOGIN = "skip_login";
        String OPEN_SCHEME = "open_scheme";

        String CAPTURE_LOAD = "capture_load";
        String CAPTURE_MODE = "capture_mode";
        String CAPTURE_OPEN_MENU = "capture_openMenu";
        String CAPTURE_STICKER_OPEN = "capture_stickerOpen";
        String CAPTURE_FILTER_OPEN = "capture_filterOpen";

        String CAPTURE_FLASH = "capture_flash";
        String CAPTURE_TIMER = "capture_timer";
        String CAPTURE_CHANGE_CAMERA = "capture_changeCamera";
        String CAPTURE_GO_PROFILE = "capture_goProfileCon";

        String SELECT_FILTER = "select_filter";
        String SELECT_STICKER = "select_sticker";
        String SELECT_PROFILECON = "select_profilecon";
        String SELECT_PROFILECON_LIST = "select_profilecon_list";

        String SELECT_CATEGORY_STICKER = "select_category_st";
        String SELECT_CATEGORY_PROFILECON = "select_category_pc";

        String APPLY_STICKER = "apply_sticker";
        String APPLY_PROFILECON = "apply_profilecon";
        String APPLY_PROFILE = "apply_profile";

        String BRIDGE_SHARE = "bridge_share";
        String BRIDGE_SHARE_TALK = "bridge_shareTalk";
        String BRIDGE_SHARE_PATH = "bridge_sharePath";
        String BRIDGE_SAVE = "bridge_save";
        String BRIDGE_ADD = "bridge_mediaAdd";
        String BRIDGE_GUIDE = "bridge_guideOnOff";

        String USE_CAMERA_POS = "use_camera_pos";
    }

    /**
     * Fetches the advertising ID in doInBackground and applies it on the main thread in
     * onPostExecute.
     */
    private static class AdvertisingIdGetter extends AsyncTask<Context, Void, AdvertisingIdClient.Info> {
        @Override
        protected AdvertisingIdClient.Info doInBackground(Context[] params) {
            AdvertisingIdClient.Info adInfo = null;
            try {
                // Any of the four caught exceptions is logged and leaves adInfo null, which
                // onPostExecute treats as nothing to send.
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(params[0]);
            } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | SecurityException e) {
                L.e(e);
            }
            return adInfo;
        }

        @Override
        protected void onPostExecute(AdvertisingIdClient.Info result) {
            // The limit-ad-tracking setting is passed on as the Kinsight do-not-track flag
            // alongside the ID.
            if (mKinsight != null && result != null) {
                // send the ADID to the Kinsight SDK
                mKinsight.setADID(result.getId());
                mKinsight.setDoNotTrackADID(result.isLimitAdTrackingEnabled());
            }
        }
    }
}
