/*
 * Computes the largest size of a given width-to-height ratio that fits inside the input, writing
 * width then height into outSize.
 */
package com.kakao.fotolab.corinne.utils;

public class Scale {
    public static void cropByRatio(int inputWidth, int inputHeight, float ratio, int[] outSize) {
        if (inputHeight <= 0 || inputWidth <= 0) {
            throw new IllegalArgumentException("input width, height is zero or negative " + inputWidth + ", " + inputHeight);
        }

        float inputRatio = (float) inputWidth / (float) inputHeight;
        // A ratio of zero or below leaves the size unchanged.
        if (ratio <= 0 || ratio == inputRatio) {
            outSize[0] = inputWidth;
            outSize[1] = inputHeight;
            return;
        }

        // Example: 1920x1080 with ratio 1.0 gives 1080x1080; with ratio 2.0 it gives 1920x960.
        if (inputRatio > ratio) {
            outSize[0] = Math.round(inputHeight * ratio);
            outSize[1] = inputHeight;
        } else {
            outSize[0] = inputWidth;
            outSize[1] = Math.round(inputWidth / ratio);
        }
    }
}
