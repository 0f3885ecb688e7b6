/*
 * Consumer that passes each received object, as a Throwable, to L.e.
 */
package com.kakao.selka.activity;

import com.kakao.selka.util.L;

import io.reactivex.functions.Consumer;

final class CameraActivity$$Lambda$8 implements Consumer {

    /**
     * It holds no state, so one shared instance is returned by every lambdaFactory$ call.
     */
    private final static CameraActivity$$Lambda$8 instance = new CameraActivity$$Lambda$8();

    private CameraActivity$$Lambda$8() {
    }

    public static Consumer lambdaFactory$() {
        return instance;
    }

    @Override
    public void accept(Object object) {
        L.e((Throwable) object);
    }

}
