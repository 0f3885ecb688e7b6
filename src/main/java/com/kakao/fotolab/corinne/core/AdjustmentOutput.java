/*
 * Consumer that receives each produced value through process.
 */
package com.kakao.fotolab.corinne.core;

public interface AdjustmentOutput<T> {
	public void process(T data);
}
