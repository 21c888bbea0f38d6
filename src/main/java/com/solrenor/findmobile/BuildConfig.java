package com.solrenor.findmobile;

/**
 * Auto-generated file.
 * <p>
 * This file will be overwritten when you run Gradle.
 * <p>
 * You should never make changes to this file.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.example.findmobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "padrao";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.3.0";
  public static final String SERVER_URL = "https://server.example";
}
