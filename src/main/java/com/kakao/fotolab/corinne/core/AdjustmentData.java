/*
 * Holder of one data value that can be stored and read back.
 */
package com.kakao.fotolab.corinne.core;

public interface AdjustmentData<T> {	
	public void set(T data);
	
	public T get();
}
