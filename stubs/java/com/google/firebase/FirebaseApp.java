/* Stand-in for the Firebase core SDK (not served): one default app, present as in a configured app. */
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {

    private static FirebaseApp sDefault;

    private final Context mApplicationContext;

    private FirebaseApp(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    /**
     * A configured app has its default app set up at process start, so the list is never empty.
     */
    public static synchronized List<FirebaseApp> getApps(Context context) {
        if (sDefault == null) {
            sDefault = new FirebaseApp(context.getApplicationContext());
        }
        return Collections.singletonList(sDefault);
    }

    /**
     * Throws IllegalStateException before getApps has set up the default app.
     */
    public static synchronized FirebaseApp getInstance() {
        if (sDefault == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return sDefault;
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }
}
