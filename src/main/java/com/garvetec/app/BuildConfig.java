package com.garvetec.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garvetec.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "1.0.11";
  public static final boolean PLAY_STORE = false;
}
