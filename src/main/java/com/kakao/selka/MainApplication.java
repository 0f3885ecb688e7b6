/*
 * Sets up the app process and acts as its shared context, reached through getInstance. onCreate
 * starts crash reporting, lifecycle tracking, analytics, the Kakao SDK, the Realm database and
 * filter assets, in that order. The lifecycle callbacks keep a weak reference to the resumed
 * activity, which getTopActivity hands to the Kakao SDK. The remaining methods report device and
 * app details, such as the user agent, a persisted device ID and the time-zone offset, and check
 * network state.
 */
package com.kakao.selka;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.firebase.FirebaseApp;
import com.kakao.auth.IApplicationConfig;
import com.kakao.auth.KakaoSDK;
import com.kakao.fotolab.corinne.FilterAssetManager;
import com.kakao.selka.camera.sticker.model.StickerListItem;
import com.kakao.selka.common.AppPreferences;
import com.kakao.selka.common.CzAnalytics;
import com.kakao.selka.migration.ProfileConAssetMigrator;
import com.kakao.selka.migration.StickerAssetMigrator;
import com.kakao.selka.preview.ProfileCon.ProfileCon;
import com.kakao.selka.util.ActivityUtil;
import com.kakao.selka.util.L;
import com.squareup.leakcanary.LeakCanary;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class MainApplication extends Application implements Application.ActivityLifecycleCallbacks, IApplicationConfig {

    /**
     * This is set in onCreate only after the Firebase check passes, so getInstance returns null in
     * a process with no Firebase app.
     */
    private volatile static MainApplication sInstance;
    /**
     * Despite the s prefix this is an instance field. It holds a weak reference, so the
     * application never keeps an activity alive.
     */
    private volatile WeakReference<Activity> sCurrentActivity;

    /**
     * Filled in order with app name, app version, OS release and device model: name X, version
     * 1.2.4, release 7.0 and model M give "X 1.2.4 android 7.0 M".
     */
    private static final String USER_AGENT = "%s %s android %s %s";

    private ConnectivityManager mConnectivityManager;
    private AppPreferences mAppPreferences;

    public static MainApplication getInstance() {
        return sInstance;
    }

    public static MainApplication wrap(Application application) {
        // This cast only works when the given Application is this class; any other type throws
        // ClassCastException.
        return (MainApplication) application;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Skip initialization when Firebase has not been set up for this process.
        if (FirebaseApp.getApps(this).isEmpty()) {
            // Returning here leaves sInstance null and skips every later step, including Realm and
            // the Kakao SDK setup.
            return;
        }
        sInstance = this;

        try {
            Crashlytics crashlyticsKit = new Crashlytics.Builder()
                    .core(new CrashlyticsCore.Builder()
                            .disabled(false)
                            .build())
                    .build();
            Fabric.with(MainApplication.this, crashlyticsKit);
        } catch (Exception e) {
            Log.e(L.TAG, "Failed on init fabric.", e);
        }

        // Avoid registering the lifecycle callbacks twice
        unregisterActivityLifecycleCallbacks(this);
        registerActivityLifecycleCallbacks(this);

        CzAnalytics.init(this);

        LeakCanary.install(this);

        KakaoSDK.init(new KakaoSDKAdapter());

        // This must run before any code opens the default Realm.
        initRealm();

        FilterAssetManager.initialize(this, "filters");

        L.d("MainApplication:onCreate - user agent:%s", getUserAgent());
    }

    public AppPreferences getAppPreferences() {
        // The preferences object is created on first use and reused afterwards.
        if (mAppPreferences == null) {
            mAppPreferences = new AppPreferences(this);
        }
        return mAppPreferences;
    }

    private void initRealm() {
        Realm.init(this);
        // initialData runs only when the Realm file is first created and seeds sticker and
        // profile-con data from the assets. Existing files are instead upgraded by
        // CheezRealmMigration up to VERSION_SCHEME.
        Realm.setDefaultConfiguration(
                new RealmConfiguration.Builder()
                        .initialData(realm -> MainApplication.this.populateInitialData(realm))
                        .migration(new CheezRealmMigration())
                        .schemaVersion(CheezRealmMigration.VERSION_SCHEME)
                        .build()
        );
    }

    /* package */
    void populateInitialData(Realm realm) {
        // For each asset type, the list data is written into the given Realm first. The returned
        // items then drive copying their files out of the assets.
        StickerAssetMigrator stickerMigrator = new StickerAssetMigrator();
        List<StickerListItem> stickerListItems = stickerMigrator.populateInitializeListData(
                realm, getAssets());
        stickerMigrator.populateInitializeFiles(stickerListItems, getAssets());

        ProfileConAssetMigrator profileConAssetMigrator = new ProfileConAssetMigrator();
        List<ProfileCon> profileCons = profileConAssetMigrator.populateInitializeListData(
                realm, getAssets());
        profileConAssetMigrator.populateInitializeFiles(profileCons, getAssets());
    }

    public String getExternalStoragePublicCheezDirectory() {
        // Yields the CHEEZ folder under the public Pictures directory, such as
        // ".../Pictures/CHEEZ". The folder is not created here.
        return Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()
                + File.separator
                + "CHEEZ";
    }

    public File getStickerDir() {
        // getDir with mode 0 gives a private folder under the app's data directory and creates it
        // if it is absent.
        return getDir("stickers", 0);
    }

    public File getProfileConDir() {
        return getDir("profilecons", 0);
    }

    public String getAppName() {
        return getResources().getString(R.string.agent_app_name);
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getUserAgent() {
        return String.format(USER_AGENT, getAppName(), getAppVersion(), getOSVersion(),
                getDeviceName());
    }

    public String getDeviceUniqueID() {
        // A random UUID is generated once and saved, so later calls return the same ID until the
        // stored preference is cleared.
        String id = getAppPreferences().readDeviceID();
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            getAppPreferences().putDeviceID(id);
        }
        return id;
    }

    public String getMCCMNC() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSimOperator();
    }

    public String getTZOffset() {
        // The formatter uses the default time zone, not the calendar's GMT, so this returns the
        // device's offset such as "+0900" for a zone nine hours ahead.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        SimpleDateFormat formatter = new SimpleDateFormat("Z", Locale.ENGLISH);
        return formatter.format(cal.getTime());
    }

    public String getOS() {
        return "android";
    }

    public String getAppVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceName() {
        return Build.MODEL;
    }

    public boolean isAvailableNetwork() {
        // The connectivity service is looked up once and cached.
        if (mConnectivityManager == null) {
            mConnectivityManager = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
        }
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        // Returns false when there is no active network or it is not connected.
        return (networkInfo != null) && networkInfo.isConnected();
    }

    public boolean isAvailableNetworkWithToast() {
        if (isAvailableNetwork()) {
            return true;
        }
        // The toast appears only when offline, just before reporting false.
        ActivityUtil.showToast(this, R.string.common_confused_network);
        return false;
    }

    public Activity getCurrentActivity() {
        return (sCurrentActivity != null) ? sCurrentActivity.get() : null;
    }

    public void setCurrentActivity(Activity activity) {
        if (sCurrentActivity != null) {
            // The old reference is cleared before it is replaced, so it cannot hand out the
            // previous activity.
            sCurrentActivity.clear();
        }
        if (activity == null) {
            sCurrentActivity = null;
        } else {
            sCurrentActivity = new WeakReference<>(activity);
        }
    }

    /**
     * IApplicationConfig
     */
    @Override
    public Activity getTopActivity() {
        // Returns null between one activity's pause and the next activity's resume.
        return getCurrentActivity();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        L.i("Created %s.", activity.getClass().getSimpleName());
        // Every lifecycle event forwards to the matching analytics call.
        CzAnalytics.onCreate();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // nothing to do
    }

    @Override
    public void onActivityResumed(Activity activity) {
        L.i("Resumed %s.", activity.getClass().getSimpleName());
        setCurrentActivity(activity);
        CzAnalytics.onResume();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        L.i("Paused %s.", activity.getClass().getSimpleName());
        CzAnalytics.onPause();
        // Clearing on pause means that when switching from activity A to B, the current activity
        // is null until B resumes.
        setCurrentActivity(null);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // nothing to do
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // nothing to do
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        L.i("Destroyed %s.", activity.getClass().getSimpleName());
        CzAnalytics.onDestroy();
    }
}
