/*
 * Source that supplies a value of type T each time get is called.
 */
package com.kakao.fotolab.corinne.core;

public interface AdjustmentInput<T> {
	public T get();
}
