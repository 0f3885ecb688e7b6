package com.kakao.fotolab.corinne.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks code that has to run on the GL render thread.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({
	// Class retention keeps this marker in the bytecode for static tools, but reflection cannot
	// read it at runtime.
	ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.TYPE
})
public @interface GLRenderThread {
}
