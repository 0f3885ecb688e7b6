/*
 * Blocks until UserManager.createUser reports back, pumping the main looper through Waits, and
 * fails the test unless the sign-up succeeded.
 */
package com.kakao.selka;

import static org.junit.Assert.assertEquals;

import com.kakao.selka.api.CzCallback;
import com.kakao.selka.manager.UserManager;

import java.util.concurrent.atomic.AtomicReference;

/** Signs a Kakao account up through the app's own UserManager, with every agreement but location. */
public final class Accounts {
    private Accounts() {
    }

    public static void signUp(String account) {
        // Holds ok on success or the exception on failure; null means no answer has come yet,
        // which is what the wait polls.
        AtomicReference<Object> done = new AtomicReference<>();
        new UserManager().createUser(account + ".code", "kakao", true, true, false, true, new CzCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                done.set("ok");
            }

            @Override
            public void onFailed(Exception e) {
                done.set(e);
            }
        });
        Waits.until("the sign-up of " + account, () -> done.get() != null);
        // On failure, the assertion message shows the exception in place of ok.
        assertEquals("ok", done.get());
    }
}
