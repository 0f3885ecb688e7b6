/*
 * Wraps a mutable int count that starts at a given value and is stepped up or down.
 */
package com.kakao.fotolab.corinne.utils;

public class Counter {
    private int count;

    public Counter(int count) {
        this.count = count;
    }

    public int dec() {
        return --count;
    }

    public int inc() {
        return ++count;
    }

    public int count() {
        return count;
    }
}
