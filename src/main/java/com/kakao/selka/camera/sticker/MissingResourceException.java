/*
 * Unchecked exception with no fields or message of its own.
 */
package com.kakao.selka.camera.sticker;

public class MissingResourceException extends RuntimeException {
}
