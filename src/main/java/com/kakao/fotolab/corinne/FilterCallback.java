/*
 * Receives an async filter result on the main thread: the bitmap, or an error.
 */
package com.kakao.fotolab.corinne;

import android.graphics.Bitmap;

public interface FilterCallback {
    void onFiltered(Bitmap bitmap);

    void onError(FilterException ex);
}
