/*
 * Action that runs the activity's _lambda$checkNew$4, with no arguments.
 */
package com.kakao.selka.activity;

import io.reactivex.functions.Action;

final class CameraActivity$$Lambda$5 implements Action {

    private final CameraActivity activity;

    private CameraActivity$$Lambda$5(CameraActivity activity) {
        this.activity = activity;
    }

    /**
     * Each call builds a new Action bound to the given activity.
     */
    public static Action lambdaFactory$(CameraActivity activity) {
        return new CameraActivity$$Lambda$5(activity);
    }

    @Override
    public void run() throws Exception {
        activity._lambda$checkNew$4();
    }

}
