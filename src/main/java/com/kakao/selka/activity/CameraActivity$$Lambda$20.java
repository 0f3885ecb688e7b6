/*
 * Consumer that passes each received object, as a Throwable, to L.e.
 */
package com.kakao.selka.activity;

import com.kakao.selka.util.L;

import io.reactivex.functions.Consumer;

final class CameraActivity$$Lambda$20 implements Consumer {

    /**
     * It holds no state, so one shared instance is returned by every lambdaFactory$ call.
     */
    private final static CameraActivity$$Lambda$20 instance = new CameraActivity$$Lambda$20();

    private CameraActivity$$Lambda$20() {
    }

    public static Consumer lambdaFactory$() {
        return instance;
    }

    @Override
    public void accept(Object object) {
        // An object that is not a Throwable throws ClassCastException here.
        L.e((Throwable) object);
    }

}
