/*
 * Empty checked exception that async filtering passes to FilterCallback.onError.
 */
package com.kakao.fotolab.corinne;

public class FilterException extends Exception {
}
