/*
 * Builds an Adjustment from the settings of one FilterInfoNode.
 */
package com.kakao.fotolab.corinne.core;

public interface AdjustmentFactory<T> {
	public Adjustment<T> create(FilterInfoNode param);
}
