/*
 * Receives the outcome of a request. Subclasses implement onSuccess and onFailure, the UI-thread
 * variants forward to them by default, and the start and end hooks do nothing unless overridden.
 */
package com.kakao.network.callback;

import com.kakao.network.ErrorResult;

public abstract class ResponseCallback<T> {
    public abstract void onSuccess(T result);
    public abstract void onFailure(ErrorResult errorResult);

    public void onDidStart() {
    }

    public void onDidEnd() {
    }

    public void onFailureForUiThread(ErrorResult errorResult) {
        onFailure(errorResult);
    }

    public void onSuccessForUiThread(T result) {
        onSuccess(result);
    }
}
