/*
 * Runnable that calls _lambda$startRecording$11 on the activity it was made with.
 */
package com.kakao.selka.activity;

final class CameraActivity$$Lambda$13 implements Runnable {

    private final CameraActivity activity;

    private CameraActivity$$Lambda$13(CameraActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns a new instance on each call, each bound to its own activity.
     */
    public static Runnable lambdaFactory$(CameraActivity activity) {
        return new CameraActivity$$Lambda$13(activity);
    }

    @Override
    public void run() {
        activity._lambda$startRecording$11();
    }

}
