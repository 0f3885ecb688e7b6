/*
 * Turns incoming push data messages into a system notification. onMessageReceived drops the
 * message when push is disabled in the app preferences or the payload is empty. sendNotification
 * then needs a non-empty "msg" value, picks a launch intent from the host of the "scheme" URI, and
 * posts a promo notification whose tap sends that intent once. The preferences object is read in
 * onCreate, before any message arrives.
 */
package com.kakao.selka.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.kakao.selka.MainApplication;
import com.kakao.selka.R;
import com.kakao.selka.activity.StartActivity;
import com.kakao.selka.common.AppPreferences;
import com.kakao.selka.util.IntentUtils;
import com.kakao.selka.util.L;

import java.util.Map;

public class CheezFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMsgService";

    private static final String KEY_SCHEME  = "scheme";
    private static final String KEY_MESSAGE = "msg";

    private AppPreferences mAppPreferences;

    @Override
    public void onCreate() {
        super.onCreate();
        mAppPreferences = MainApplication.getInstance().getAppPreferences();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        Map<String, String> data = remoteMessage.getData();
        // Only the data payload is used, so a message that carries only a notification payload has
        // empty data and is ignored here.
        if (!mAppPreferences.readPushEnabled() || data.isEmpty()) {
            return;
        }

        Log.d(TAG, "Message data payload: " + data);

        sendNotification(data);
    }

    private void sendNotification(Map<String, String> data) {
        final String msg = data.get(KEY_MESSAGE);
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        Intent intent;
        try {
            // A URI without a host makes the switch on a null string throw a NullPointerException,
            // and the catch below then falls back to opening StartActivity with no data.
            Uri uri = Uri.parse(data.get(KEY_SCHEME));

            switch (uri.getHost()) {
                case "profilecon":
                    intent = IntentUtils.newProfileConScheme(this);
                    intent.setData(uri);
                    break;

                case "upgrade":
                    // The market intent carries no URI data.
                    intent = IntentUtils.newMarket();
                    break;

                // Any host not matched above, as well as "main", "event" and "notice", opens
                // StartActivity with the URI as its data.
                default:
                case "main":
                case "event":
                case "notice":
                    intent = new Intent(this, StartActivity.class);
                    intent.setData(uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        //noinspection ResourceType
                        intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                    } else {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    intent.setData(uri);
                    break;
            }
        } catch (Exception e) {
            L.e("Error on parsing scheme data", e);
            intent = new Intent(this, StartActivity.class);
        }

        // CLEAR_TOP is added on every path, including the fallback, so an existing instance of the
        // target activity is brought forward and the activities above it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setDefaults(Notification.DEFAULT_ALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_PROMO);
        notificationBuilder.setSmallIcon(R.mipmap.ic_notification)
                .setTicker(msg)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(msg)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Because the id is always 0, a new push replaces any notification still showing from an
        // earlier one instead of adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }

}
