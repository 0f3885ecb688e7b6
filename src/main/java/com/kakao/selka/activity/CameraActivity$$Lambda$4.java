/*
 * Runnable that passes the captured CompoundButton to CameraActivity's static
 * _lambda$onCheckedChanged$3.
 */
package com.kakao.selka.activity;

import android.widget.CompoundButton;

final class CameraActivity$$Lambda$4 implements Runnable {

    private final CompoundButton button;

    private CameraActivity$$Lambda$4(CompoundButton button) {
        this.button = button;
    }

    /**
     * Each call builds a new Runnable holding only the given button.
     */
    public static Runnable lambdaFactory$(CompoundButton button) {
        return new CameraActivity$$Lambda$4(button);
    }

    @Override
    public void run() {
        CameraActivity._lambda$onCheckedChanged$3(button);
    }

}
