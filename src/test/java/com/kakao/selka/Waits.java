/*
 * Polls the condition, idling the main looper and sleeping 20 ms between checks, and fails with
 * the given description after 20 seconds.
 */
package com.kakao.selka;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until work on other threads (network, GL, encoders) has come back. */
public final class Waits {
    private Waits() {
    }

    public static void until(String what, BooleanSupplier done) {
        // The deadline is checked only between polls, so a slow condition can run past 20 seconds
        // before the timeout fires.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle after the condition holds runs any work posted by the step that made it
        // true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
