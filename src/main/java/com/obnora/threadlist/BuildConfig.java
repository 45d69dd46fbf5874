package com.obnora.threadlist;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.obnora.threadlist";
  public static final String BUILD_TYPE = "release";
  public static final String TI_MODULE_ID = "com.obnora.threadlist";
  public static final String TI_MODULE_NAME = "threadlist";
  public static final String TI_MODULE_VERSION = "2";
  public static final String TI_MODULE_DESCRIPTION = "Hop ThreadList for Android";
  public static final String TI_MODULE_AUTHOR = "module-author";
  public static final String TI_MODULE_COPYRIGHT = "Copyright (c) 2015 by Example Company";
  public static final String TI_MODULE_LICENSE = "free usage";
}
