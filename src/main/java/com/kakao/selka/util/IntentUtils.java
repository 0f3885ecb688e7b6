/*
 * Builds Intents for the app's screens: explicit ones for settings, policy, agreements, login and
 * sign-out activities, and BrowserActivity ones for web pages and a bundled HTML asset. Web paths
 * are joined to a fixed host by newBrowser(Context, String), while the two store Intents use
 * ACTION_VIEW directly.
 */
package com.kakao.selka.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.kakao.selka.V;
import com.kakao.selka.activity.AgreementActivity;
import com.kakao.selka.activity.BrowserActivity;
import com.kakao.selka.activity.KakaoLoginActivity;
import com.kakao.selka.activity.PolicyActivity;
import com.kakao.selka.activity.PreviewConSchemeActivity;
import com.kakao.selka.activity.SettingLocationActivity;
import com.kakao.selka.activity.SettingNotificationActivity;
import com.kakao.selka.activity.SettingsActivity;
import com.kakao.selka.activity.SignOutActivity;

import java.util.Locale;

public class IntentUtils {

    public static Intent newProfileConScheme(Context context) {
        return new Intent(context, PreviewConSchemeActivity.class);
    }


    public static Intent newSetting(Context context) {
        return new Intent(context, SettingsActivity.class);
    }

    /**
     * The query carries the device's language code, for example "/notices?lang=en&os=android".
     */
    public static Intent newNotice(Context context) {
        return newBrowser(context, String.format("/notices?lang=%s&os=android", Locale.getDefault().getLanguage()));
    }

    /**
     * appendPath is placed between "/notices" and the query, so "/42" gives
     * "/notices/42?lang=en&os=android" for an English locale. It must therefore include its own
     * leading slash.
     */
    public static Intent newNotice(Context context, String appendPath) {
        return newBrowser(context, String.format("/notices%s?lang=%s&os=android", appendPath, Locale.getDefault().getLanguage()));
    }

    public static Intent newSettingNotification(Context context) {
        return new Intent(context, SettingNotificationActivity.class);
    }

    public static Intent newSettingLocation(Context context) {
        return new Intent(context, SettingLocationActivity.class);
    }

    public static Intent newHelp(Context context) {
        return newBrowser(context, "/helps");
    }

    public static Intent newAnswer(Context context) {
        return newBrowser(context, "/requests");
    }

    public static Intent newPolicy(Context context) {
        return new Intent(context, PolicyActivity.class);
    }

    /**
     * Opens the store listing through its own URI scheme. newMarketWeb opens the same package id
     * as an http page.
     */
    public static Intent newMarket() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.cheez"));
    }

    public static Intent newMarketWeb() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.kakao.cheez"));
    }

    /**
     * Returns an explicit BrowserActivity Intent; the page to show travels as the Intent's data
     * URI.
     */
    public static Intent newBrowser(Context context, Uri uri) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.setData(uri);
        return intent;
    }

    public static Intent newBrowser(Context context, String path) {
        return newBrowser(context, Uri.parse("http://" + V.CHEEZ_HOST + path));
    }

    public static Intent newSignOut(Context context) {
        return new Intent(context, SignOutActivity.class);
    }

    /**
     * Loads the notice page bundled in the app's assets through the same BrowserActivity.
     */
    public static Intent newLicense(Context context) {
        return newBrowser(context, Uri.parse("file:///android_asset/oss_notice.html"));
    }

    public static Intent newAgreements(Context context) {
        return new Intent(context, AgreementActivity.class);
    }

    public static Intent newLogin(Context context) {
        return new Intent(context, KakaoLoginActivity.class);
    }

}
