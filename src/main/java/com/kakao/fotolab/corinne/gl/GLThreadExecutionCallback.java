package com.kakao.fotolab.corinne.gl;

/**
 * Notified of {@link GLThread} 's execution completion.
 */
public interface GLThreadExecutionCallback {
    /**
     * Called on completion, on the main thread.
     */
    void onExecuted();
}
