/*
 * Runnable that passes the captured View to CameraActivity's static _lambda$onClick$2, keeping no
 * activity reference.
 */
package com.kakao.selka.activity;

import android.view.View;

final class CameraActivity$$Lambda$3 implements Runnable {

    private final View view;

    private CameraActivity$$Lambda$3(View view) {
        this.view = view;
    }

    public static Runnable lambdaFactory$(View view) {
        return new CameraActivity$$Lambda$3(view);
    }

    @Override
    public void run() {
        CameraActivity._lambda$onClick$2(view);
    }

}
