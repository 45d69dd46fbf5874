package co.uk.calsafen.appsflyer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String TI_MODULE_ID = "co.uk.calsafen.appsflyer";
  public static final String TI_MODULE_NAME = "AppsFlyer";
  public static final String TI_MODULE_AUTHOR = "module-author";
  public static final String TI_MODULE_COPYRIGHT = "Copyright (c) 2024 Example Co";
  public static final String TI_MODULE_DESCRIPTION = "AppsFlyer";
  public static final String TI_MODULE_LICENSE = "MIT license";
  public static final String TI_MODULE_VERSION = "1.1.0";
  public static final String LIBRARY_PACKAGE_NAME = "co.uk.calsafen.appsflyer";
  public static final String BUILD_TYPE = "release";
}
