/*
 * Turns SurfaceOutput's processed notification into a call to the activity's
 * _lambda$startRecording$13, with no arguments passed along.
 */
package com.kakao.selka.activity;

import com.kakao.fotolab.corinne.io.SurfaceOutput;

final class CameraActivity$$Lambda$15 implements SurfaceOutput.OutputProcessedListener {

    private final CameraActivity activity;

    private CameraActivity$$Lambda$15(CameraActivity activity) {
        this.activity = activity;
    }

    /**
     * A new listener is built per call, tied to the given activity.
     */
    public static SurfaceOutput.OutputProcessedListener lambdaFactory$(CameraActivity activity) {
        return new CameraActivity$$Lambda$15(activity);
    }

    @Override
    public void onProcessed() {
        activity._lambda$startRecording$13();
    }

}
