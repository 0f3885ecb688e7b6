/* Stand-in for the Firebase Cloud Messaging SDK (not served): a started service that delivers push messages. */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String EXTRA_FROM = "from";

    /**
     * Starting the service with ACTION_MESSAGING_EVENT delivers one message on the calling
     * thread: the extra "from" is the sender, every other String extra is a data entry. The
     * service then stops itself.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            onMessageReceived(toMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private static RemoteMessage toMessage(Bundle extras) {
        String from = null;
        Map<String, String> data = new HashMap<>();
        if (extras != null) {
            for (String key : extras.keySet()) {
                if (EXTRA_FROM.equals(key)) {
                    from = extras.getString(key);
                } else if (extras.getString(key) != null) {
                    data.put(key, extras.getString(key));
                }
            }
        }
        return new RemoteMessage(from, data);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
