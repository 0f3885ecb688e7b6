package com.kakao.selka;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.kakao.cheez";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "real";
  public static final int VERSION_CODE = 37;
  public static final String VERSION_NAME = "1.2.4";
  public static final String HOST_DOMAIN = "photoapp.example";
  public static final String HOST_PREFIX_API = "api";
  public static final String HOST_PREFIX_KAGE = "upload";
}
