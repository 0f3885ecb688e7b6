/* Stand-in for the Kinsight analytics SDK (not served): reads the app's Kinsight key. */
package com.kakao.kinsight.sdk.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class DatapointHelper {

    /**
     * Name of the application meta-data entry that holds the app key.
     */
    public static final String META_DATA_APP_KEY = "KINSIGHT_APP_KEY";

    private DatapointHelper() {
    }

    /**
     * The app key from the manifest's application meta-data, or null when there is none.
     */
    public static String getKinsightAppKeyOrNull(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null) {
                return null;
            }
            return info.metaData.getString(META_DATA_APP_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
