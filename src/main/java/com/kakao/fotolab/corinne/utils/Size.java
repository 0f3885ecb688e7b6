/*
 * Immutable width and height pair compared by value, usable as a map key.
 */
package com.kakao.fotolab.corinne.utils;

public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes exactly means a subclass instance never equals a Size.
        if (o == null || getClass() != o.getClass()) return false;

        Size size = (Size) o;

        if (height != size.height) return false;
        if (width != size.width) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = height;
        // Example: Size(2, 3) hashes to 31 * 3 + 2 = 95.
        result = 31 * result + width;
        return result;
    }

    @Override
    public String toString() {
        return "Size(" + width + "x" + height + ")";
    }
}
