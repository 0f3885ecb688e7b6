/*
 * Predicate that asks CameraActivity's static _lambda$intervalCountObservable$15 whether each Long
 * passes, given the count fixed at creation.
 */
package com.kakao.selka.activity;

import io.reactivex.functions.Predicate;

final class CameraActivity$$Lambda$17 implements Predicate {

    private final int count;

    private CameraActivity$$Lambda$17(int count) {
        this.count = count;
    }

    public static Predicate lambdaFactory$(int count) {
        return new CameraActivity$$Lambda$17(count);
    }

    @Override
    public boolean test(Object object) throws Exception {
        // The raw Object is cast to Long, so an element of any other type throws
        // ClassCastException.
        return CameraActivity._lambda$intervalCountObservable$15(count, (Long) object);
    }

}
