/*
 * Processing step: set named parameters, turn named inputs into a result, release resources.
 */
package com.kakao.fotolab.corinne.core;

import java.util.Map;

public interface Adjustment<T> {
	public void updateParameter(String name, Object value);

	public T execute(Map<String, T> inputDatas);

	public void release();
}
