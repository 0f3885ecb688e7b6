package com.kakao.fotolab.corinne.io;

import java.nio.ByteBuffer;

/**
 * Implement this interface to get notified about image process result data.
 */
public interface OutputDataListener {

    /**
     * width and height describe data. timeStamp is taken from the output's SurfaceTexture.
     */
    void onProcessed(ByteBuffer data, int width, int height, long timeStamp);
}
