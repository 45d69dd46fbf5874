package ti.imagefactory;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "ti.imagefactory";
  public static final String BUILD_TYPE = "release";
  // Fields from default config.
  public static final String TI_MODULE_AUTHOR = "Sam Placeholder";
  public static final String TI_MODULE_NAME = "imagefactory";
  public static final String TI_MODULE_COPYRIGHT = "Copyright (c) 2013 by Acme Software";
  public static final String TI_MODULE_DESCRIPTION = "Image Factory";
  public static final String TI_MODULE_VERSION = "2.3.0";
  public static final String TI_MODULE_LICENSE = "Apache License, Version 2.0";
  public static final String TI_MODULE_ID = "ti.imagefactory";
}
