/*
 * Wraps a CameraActivity as a FilterEngine.GLTask whose execute hands the GLContext to that
 * activity's _lambda$stopRecording$14.
 */
package com.kakao.selka.activity;

import com.kakao.fotolab.corinne.FilterEngine;
import com.kakao.fotolab.corinne.gl.GLContext;

final class CameraActivity$$Lambda$16 implements FilterEngine.GLTask {

    private final CameraActivity activity;

    private CameraActivity$$Lambda$16(CameraActivity activity) {
        this.activity = activity;
    }

    /**
     * Each call builds a new wrapper bound to the given activity.
     */
    public static FilterEngine.GLTask lambdaFactory$(CameraActivity activity) {
        return new CameraActivity$$Lambda$16(activity);
    }

    @Override
    public void execute(GLContext glContext) {
        activity._lambda$stopRecording$14(glContext);
    }

}
