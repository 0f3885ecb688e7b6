/*
 * Scale modes handed to the surface renderer when drawing output.
 */
package com.kakao.fotolab.corinne.io;

public enum ScaleType {
    CROP, FIT, FIT_X, FIT_Y
}
