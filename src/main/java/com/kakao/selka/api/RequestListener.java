/*
 * Callback pair that reports either one result or a failure whose exception may be null.
 */
package com.kakao.selka.api;

import android.support.annotation.Nullable;

public interface RequestListener<T> {
    void onSuccess(T object);
    void onFailed(@Nullable Exception e);
}
