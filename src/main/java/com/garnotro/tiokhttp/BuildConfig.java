package com.garnotro.tiokhttp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String TI_MODULE_ID = "com.garnotro.tiokhttp";
  public static final String TI_MODULE_NAME = "titanium-okhttp";
  public static final String TI_MODULE_AUTHOR = "module-author";
  public static final String TI_MODULE_COPYRIGHT = "Copyright (c) 2020 by Sample Co";
  public static final String TI_MODULE_DESCRIPTION = "titanium-okhttp";
  public static final String TI_MODULE_LICENSE = "free usage";
  public static final String TI_MODULE_VERSION = "1.2.0";
  public static final String LIBRARY_PACKAGE_NAME = "com.garnotro.tiokhttp";
  public static final String BUILD_TYPE = "release";
}
