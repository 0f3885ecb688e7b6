/* Stand-in for the Answers SDK of Crashlytics (not served): accepts the event's values and keeps nothing. */
package com.crashlytics.android.answers;

public class SignUpEvent {

    public SignUpEvent putMethod(String method) {
        return this;
    }

    public SignUpEvent putSuccess(boolean success) {
        return this;
    }
}
