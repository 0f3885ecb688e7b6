/*
 * Tells whether an Activity, Fragment or arbitrary Context is still usable: not null, not
 * destroyed and, for a Fragment, not detached. The Context overload unwraps ContextWrapper layers
 * until it reaches an Application or an Activity.
 */
package com.kakao.selka.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.kakao.selka.MainApplication;

public class GlideUtil {

    public static boolean check(Activity activity) {
        return activity != null && !activity.isDestroyed();
    }

    /**
     * A Fragment passes only while it is attached and its host activity exists and is not
     * destroyed.
     */
    public static boolean check(Fragment fragment) {
        if (fragment != null && !fragment.isDetached()) {
            Activity activity = fragment.getActivity();
            if (activity != null && !activity.isDestroyed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: a ContextThemeWrapper around an Activity is unwrapped once and judged by the
     * Activity overload. A Context that is none of these types yields false.
     */
    public static boolean check(Context context) {
        boolean result = false;
        L.d("glide check %s", context);

        if (context != null) {
            // Application is tested first because it is also a ContextWrapper. An Application
            // passes only when it is MainApplication's instance.
            if (context instanceof Application) {
                Application application = (Application) context;
                result = application.equals(MainApplication.getInstance());
            } else if (context instanceof Activity || context instanceof FragmentActivity) {
                result = check((Activity) context);
            } else if (context instanceof ContextWrapper) {
                result = check(((ContextWrapper) context).getBaseContext());
            }
        }

        return result;
    }
}
