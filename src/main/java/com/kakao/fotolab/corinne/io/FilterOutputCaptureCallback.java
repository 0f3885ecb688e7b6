package com.kakao.fotolab.corinne.io;

import android.graphics.Bitmap;

/**
 * Implement this interface to receive a bitmap instance asynchronously.
 */
public interface FilterOutputCaptureCallback {

    /**
     * The bitmap may be null, for example when no output surface exists or memory runs out.
     */
    void onCaptured(Bitmap bitmap);
}
