/*
 * Binds a StickerFilter, VideoInput and BitmapOutput into a FilterEngine.GLTask that, when run,
 * passes them with the GLContext to CameraActivity's static _lambda$releaseVideoFlow$9.
 */
package com.kakao.selka.activity;

import com.kakao.fotolab.corinne.FilterEngine;
import com.kakao.fotolab.corinne.gl.GLContext;
import com.kakao.fotolab.corinne.io.BitmapOutput;
import com.kakao.fotolab.corinne.io.VideoInput;
import com.kakao.selka.camera.sticker.StickerFilter;

final class CameraActivity$$Lambda$11 implements FilterEngine.GLTask {

    /**
     * No activity reference is kept; the three objects captured at creation, plus the GLContext,
     * are all the target receives.
     */
    private final StickerFilter stickerFilter;
    private final VideoInput videoInput;
    private final BitmapOutput bitmapOutput;

    private CameraActivity$$Lambda$11(StickerFilter stickerFilter, VideoInput videoInput, BitmapOutput bitmapOutput) {
        this.stickerFilter = stickerFilter;
        this.videoInput = videoInput;
        this.bitmapOutput = bitmapOutput;
    }

    public static FilterEngine.GLTask lambdaFactory$(StickerFilter stickerFilter, VideoInput videoInput, BitmapOutput bitmapOutput) {
        return new CameraActivity$$Lambda$11(stickerFilter, videoInput, bitmapOutput);
    }

    @Override
    public void execute(GLContext glContext) {
        CameraActivity._lambda$releaseVideoFlow$9(stickerFilter, videoInput, bitmapOutput, glContext);
    }

}
