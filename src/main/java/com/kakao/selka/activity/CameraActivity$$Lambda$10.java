/*
 * Wraps a CameraActivity and a ConditionVariable as a FilterEngine.GLTask whose execute passes
 * both, with the GLContext, to _lambda$createStickerFilter$8.
 */
package com.kakao.selka.activity;

import android.os.ConditionVariable;

import com.kakao.fotolab.corinne.FilterEngine;
import com.kakao.fotolab.corinne.gl.GLContext;

final class CameraActivity$$Lambda$10 implements FilterEngine.GLTask {

    private final CameraActivity activity;
    /**
     * Passed on unchanged, so the target method receives the very ConditionVariable object given
     * to lambdaFactory$.
     */
    private final ConditionVariable condition;

    private CameraActivity$$Lambda$10(CameraActivity activity, ConditionVariable condition) {
        this.activity = activity;
        this.condition = condition;
    }

    public static FilterEngine.GLTask lambdaFactory$(CameraActivity activity, ConditionVariable condition) {
        return new CameraActivity$$Lambda$10(activity, condition);
    }

    @Override
    public void execute(GLContext glContext) {
        activity._lambda$createStickerFilter$8(condition, glContext);
    }

}
