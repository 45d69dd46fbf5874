package com.obnora.messagelist2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.obnora.messagelist2";
  public static final String BUILD_TYPE = "release";
  public static final String TI_MODULE_NAME = "messagelist2";
  public static final String TI_MODULE_VERSION = "3";
  public static final String TI_MODULE_ID = "com.obnora.messagelist2";
  public static final String TI_MODULE_DESCRIPTION = "Hop MessageList2View for Android";
  public static final String TI_MODULE_AUTHOR = "module-author";
  public static final String TI_MODULE_LICENSE = "free usage";
  public static final String TI_MODULE_COPYRIGHT = "Copyright (c) 2015 by Module Maker";
}
