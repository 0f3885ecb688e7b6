/* Stand-in for the Answers SDK of Crashlytics (not served): accepts events and sends nothing. */
package com.crashlytics.android.answers;

public class Answers {

    private static final Answers sInstance = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return sInstance;
    }

    public void logLogin(LoginEvent event) {
    }

    public void logSignUp(SignUpEvent event) {
    }

    public void logCustom(CustomEvent event) {
    }
}
