/* Stand-in for the Kakao sign-in SDK (not served): what the app tells the SDK about itself. */
package com.kakao.auth;

import android.app.Activity;
import android.content.Context;

public interface IApplicationConfig {
    /**
     * The resumed activity, or null between one activity pausing and the next resuming.
     */
    Activity getTopActivity();

    Context getApplicationContext();
}
