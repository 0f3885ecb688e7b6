/*
 * Declares reference counting: retain by a token count, release, and query release.
 */
package com.kakao.fotolab.corinne.utils;

public interface Disposal {
    public void retain(int tokenCount);
    public void release();
    public boolean released();
}
