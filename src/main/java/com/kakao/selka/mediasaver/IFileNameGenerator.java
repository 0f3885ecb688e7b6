/*
 * Contract for producing the base name of a saved file; MediaSaverTask appends the extension.
 */
package com.kakao.selka.mediasaver;

public interface IFileNameGenerator {
    public String generate();
}
