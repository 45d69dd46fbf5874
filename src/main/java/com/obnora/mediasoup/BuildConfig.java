package com.obnora.mediasoup;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.obnora.mediasoup";
  public static final String BUILD_TYPE = "release";
  public static final String TI_MODULE_VERSION = "2.0.0";
  public static final String TI_MODULE_NAME = "MediaSoup";
  public static final String TI_MODULE_DESCRIPTION = "MediaSoup";
  public static final String TI_MODULE_AUTHOR = "jdoe";
  public static final String TI_MODULE_ID = "com.obnora.mediasoup";
  public static final String TI_MODULE_COPYRIGHT = "Copyright (c) 2020 by acme";
  public static final String TI_MODULE_LICENSE = "private";
}
