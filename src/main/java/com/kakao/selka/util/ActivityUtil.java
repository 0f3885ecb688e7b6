/*
 * Static helpers for activities: action bar and display size access, a two-button confirm dialog,
 * runtime permission checks, and short toasts, including toasts built from server error responses.
 * checkPermissions uses confirm to show its rationale. Both showErrorToast variants end in one of
 * the showToast variants, which return null instead of a toast when nothing was shown.
 */
package com.kakao.selka.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Display;
import android.widget.Toast;

import com.jakewharton.retrofit2.adapter.rxjava2.HttpException;
import com.kakao.selka.R;
import com.kakao.selka.api.CzResponse;
import com.kakao.selka.api.CzServerException;
import com.kakao.selka.common.CzToast;

import java.util.ArrayList;
import java.util.List;

public class ActivityUtil {
    /**
     * A null action bar, as in a window without one, is skipped silently.
     */
    public static void setSubDepthActionBar(ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public static Point getDisplaySize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);

        return size;
    }

    public static void confirm(Context context, String message, DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.common_ok, okListener)
                .setNegativeButton(R.string.common_cancel, cancelListener)
                .create()
                .show();
    }

    /**
     * Returns true only when every permission is already granted. Otherwise it asks for just the
     * missing ones and returns false, and the outcome arrives later through the activity's
     * permission result callback with requestCode. For example, if CAMERA is granted and a storage
     * permission is not, only the storage permission is requested. If any missing permission needs
     * a rationale, rationaleMessage is shown first, the request is sent only when OK is pressed,
     * and rationaleCancelListener runs on cancel. An empty array returns true.
     */
    public static boolean checkPermissions(Activity activity, String[] permissions, String rationaleMessage,
            int requestCode, DialogInterface.OnClickListener rationaleCancelListener) {
        final int len = permissions.length;
        boolean[] hasPermission = new boolean[len];
        boolean hasPermissions = true;
        boolean shouldShowRationale = false;

        final List<String> requestPermissions = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            String perm = permissions[i];
            hasPermission[i] = ActivityUtil.hasPermission(activity, perm);
            if (!hasPermission[i]) {
                requestPermissions.add(perm);
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                    shouldShowRationale = true;
                }
            }

            // hasPermissions stays true only if every entry was granted.
            hasPermissions &= hasPermission[i];
        }

        if (hasPermissions) {
            return true;
        } else if (shouldShowRationale) {
            confirm(activity, rationaleMessage,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity,
                                    requestPermissions.toArray(new String[requestPermissions.size()]),
                                    requestCode);
                        }
                    },
                    rationaleCancelListener);
        } else {

            ActivityCompat.requestPermissions(activity, requestPermissions.toArray(new String[requestPermissions.size()]), requestCode);
        }

        return false;
    }

    /**
     * Performs the same check without the rationale step. Missing permissions are requested
     * directly and false is returned, with the result again delivered through the activity's
     * callback for requestCode.
     */
    public static boolean checkPermissions2(Activity activity, String[] permissions, int requestCode) {
        final int len = permissions.length;
        boolean[] hasPermission = new boolean[len];
        boolean hasPermissions = true;

        final List<String> requestPermissions = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            hasPermission[i] = ActivityUtil.hasPermission(activity, permissions[i]);
            if (!hasPermission[i]) {
                requestPermissions.add(permissions[i]);
            }

            hasPermissions &= hasPermission[i];
        }

        if (hasPermissions) {
            return true;
        } else {
            ActivityCompat.requestPermissions(activity, requestPermissions.toArray(new String[requestPermissions.size()]), requestCode);
        }

        return false;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A NullPointerException while building or showing the toast is logged and null is returned,
     * so callers must check the returned toast for null.
     */
    public static Toast showToast(Context context, int resId) {
        Toast toast = null;
        try {
            toast = CzToast.makeText(context, resId, Toast.LENGTH_SHORT);
            toast.show();
        } catch (NullPointerException e) {
            L.e(e);
            toast = null;
        }

        return toast;
    }

    public static Toast showToast(Context context, CharSequence message) {
        Toast toast = null;
        // An empty or null message shows nothing and returns null.
        if (!TextUtils.isEmpty(message)) {
            try {
                toast = CzToast.makeText(context, message, Toast.LENGTH_SHORT);
                toast.show();
            } catch (NullPointerException e) {
                L.e(e);
                toast = null;
            }
        }

        return toast;
    }

    public static Toast showErrorToast(Context context, CzResponse error, boolean useDefaultMessage) {
        Toast toast = null;
        // The server's error description is preferred. A blank one falls back to the generic
        // failure text only when useDefaultMessage is set; otherwise nothing is shown.
        if (error != null && !Util.stringIsBlank(error.getErrorDescription())) {
            toast = showToast(context, error.getErrorDescription());
        } else if (useDefaultMessage) {
            toast = showToast(context, R.string.common_fail);
        }

        return toast;
    }

    public static Toast showErrorToast(Context context, Exception error, boolean useDefaultMessage) {
        Toast toast = null;
        // Only HTTP and server exceptions carry a server message. An HttpException is wrapped into
        // a CzServerException built from its response to read that message. If the message is
        // empty, showToast shows nothing and the default text is not used either.
        if (error != null && (error instanceof HttpException || error instanceof CzServerException)) {
            String message;
            if (error instanceof CzServerException) {
                message = ((CzServerException) error).message();
            } else {
                message = new CzServerException(((HttpException) error).response()).message();
            }
            toast = showToast(context, message);
        } else if (useDefaultMessage) {
            toast = showToast(context, R.string.common_fail);
        }

        return toast;
    }
}
