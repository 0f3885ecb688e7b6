/*
 * Holds the library build string as a compile-time constant.
 */
package com.kakao.fotolab.corinne;

public class Version {

    public final static String BUILD = "1.0.2";
}
