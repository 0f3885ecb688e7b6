/*
 * Compares version strings and shows on/off labels on setting rows.
 */
package com.kakao.selka.util;

import android.text.TextUtils;
import android.widget.TextView;

import com.kakao.selka.R;

public class SettingUtils {

    /**
     * Returns true when the server's first dot-separated number is larger. For "1.9.3" against
     * "2.0", 1 < 2 gives true, while "1.2" against "1.5" gives false. An empty or null
     * serverVersion gives false.
     */
    public static boolean isUpperVersion(String currentVersion, String serverVersion) {
        boolean isUpper = false;

        if (!TextUtils.isEmpty(serverVersion)) {
            String[] splitCurrentVer = currentVersion.split("\\.");
            String[] splitServerVer = serverVersion.split("\\.");

            // major 버전만 비교
            int size = splitCurrentVer.length;
            int i = 0;
            if (i < size && splitServerVer.length > i
                    && parseVersion(splitCurrentVer[i]) < parseVersion(splitServerVer[i])) {
                isUpper = true;
            }
        }

        return isUpper;
    }

    // 숫자가 아니면 0
    private static int parseVersion(String version) {
        try {
            return Integer.parseInt(version);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Shows the common_on or common_off string resource.
     */
    public static void setOnOffState(TextView Setting, boolean isOn) {
        Setting.setText(isOn ? R.string.common_on : R.string.common_off);
    }
}
