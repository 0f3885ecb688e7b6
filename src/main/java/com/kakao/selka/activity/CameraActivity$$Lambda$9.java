/*
 * Action that runs the activity's _lambda$takeAnimatedShot$7, with no arguments.
 */
package com.kakao.selka.activity;

import io.reactivex.functions.Action;

final class CameraActivity$$Lambda$9 implements Action {

    private final CameraActivity activity;

    private CameraActivity$$Lambda$9(CameraActivity activity) {
        this.activity = activity;
    }

    /**
     * Each call builds a new Action bound to the given activity.
     */
    public static Action lambdaFactory$(CameraActivity activity) {
        return new CameraActivity$$Lambda$9(activity);
    }

    @Override
    public void run() throws Exception {
        activity._lambda$takeAnimatedShot$7();
    }

}
