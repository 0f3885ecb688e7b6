/*
 * Consumer that hands each received Integer to the activity's _lambda$timingShutter$17.
 */
package com.kakao.selka.activity;

import io.reactivex.functions.Consumer;

final class CameraActivity$$Lambda$19 implements Consumer {

    private final CameraActivity activity;

    private CameraActivity$$Lambda$19(CameraActivity activity) {
        this.activity = activity;
    }

    public static Consumer lambdaFactory$(CameraActivity activity) {
        return new CameraActivity$$Lambda$19(activity);
    }

    @Override
    public void accept(Object object) throws Exception {
        // The cast to Integer means a value of any other type throws ClassCastException.
        activity._lambda$timingShutter$17((Integer) object);
    }

}
