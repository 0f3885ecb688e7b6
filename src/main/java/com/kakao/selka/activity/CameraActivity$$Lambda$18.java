/*
 * Function that maps each Long through CameraActivity's static _lambda$intervalCountObservable$16,
 * using the count fixed at creation.
 */
package com.kakao.selka.activity;

import io.reactivex.functions.Function;

final class CameraActivity$$Lambda$18 implements Function {

    private final int count;

    private CameraActivity$$Lambda$18(int count) {
        this.count = count;
    }

    public static Function lambdaFactory$(int count) {
        return new CameraActivity$$Lambda$18(count);
    }

    @Override
    public Object apply(Object object) throws Exception {
        // The raw Object is cast to Long, so an element of any other type throws
        // ClassCastException.
        return CameraActivity._lambda$intervalCountObservable$16(count, (Long) object);
    }

}
