/*
 * Returns the one name given at construction from every generate call, so repeated saves reuse it.
 */
package com.kakao.selka.mediasaver;

public class FixedFileNameGenerator implements IFileNameGenerator {
    private final String mFileName;

    public FixedFileNameGenerator(String fileName) {
        mFileName = fileName;
    }

    @Override
    public String generate() {
        return mFileName;
    }
}
