/*
 * Action that runs the activity's _lambda$timingShutter$18, with no arguments.
 */
package com.kakao.selka.activity;

import io.reactivex.functions.Action;

final class CameraActivity$$Lambda$21 implements Action {

    private final CameraActivity activity;

    private CameraActivity$$Lambda$21(CameraActivity activity) {
        this.activity = activity;
    }

    /**
     * Each call builds a new Action bound to the given activity.
     */
    public static Action lambdaFactory$(CameraActivity activity) {
        return new CameraActivity$$Lambda$21(activity);
    }

    @Override
    public void run() throws Exception {
        activity._lambda$timingShutter$18();
    }

}
