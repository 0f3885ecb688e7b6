/* Stand-in for the Answers SDK of Crashlytics (not served): accepts the event's values and keeps nothing. */
package com.crashlytics.android.answers;

public class LoginEvent {

    public LoginEvent putMethod(String method) {
        return this;
    }

    public LoginEvent putSuccess(boolean success) {
        return this;
    }
}
