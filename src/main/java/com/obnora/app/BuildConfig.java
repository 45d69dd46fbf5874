package com.obnora.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obnora.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 262;
  public static final String VERSION_NAME = "4.1.1.4";
}
