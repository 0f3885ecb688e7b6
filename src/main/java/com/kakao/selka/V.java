/*
 * Builds the API and upload host names by joining each BuildConfig prefix to the shared domain
 * with a dot.
 */
package com.kakao.selka;

/**
 * Server info
 */
public interface V {
    String CHEEZ_HOST = BuildConfig.HOST_PREFIX_API + "." + BuildConfig.HOST_DOMAIN;
    String KAGE_UPLOAD_HOST = BuildConfig.HOST_PREFIX_KAGE + "." + BuildConfig.HOST_DOMAIN;
}
