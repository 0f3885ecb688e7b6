/*
 * Marker interface for adjustment chains; it declares no members.
 */
package com.kakao.fotolab.corinne.core;

public interface AdjustmentChain<T> {
}
