/*
 * Callbacks run on the recorder's looper for start, video progress in microseconds, finish and
 * cancel.
 */
package com.kakao.selka.encoder;

public interface MediaRecorderListener {
    void onStarted();
    void onProgress(long progress);
    void onStopped(String path, int width, int height, int orientation, boolean isRecordAudio);
    void onCancelled(String path);
}
