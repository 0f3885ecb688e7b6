/* Stand-in for the Answers SDK of Crashlytics (not served): accepts the event's values and keeps nothing. */
package com.crashlytics.android.answers;

public class CustomEvent {

    public CustomEvent(String eventName) {
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        return this;
    }
}
