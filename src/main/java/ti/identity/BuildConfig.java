package ti.identity;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "ti.identity";
  public static final String BUILD_TYPE = "release";
  // Fields from default config.
  public static final String TI_MODULE_DESCRIPTION = "titanium-identity";
  public static final String TI_MODULE_VERSION = "2.9.9";
  public static final String TI_MODULE_LICENSE = "Specify your license";
  public static final String TI_MODULE_AUTHOR = "Alex Example";
  public static final String TI_MODULE_ID = "ti.identity";
  public static final String TI_MODULE_COPYRIGHT = "Copyright (c) 2017 by Your Company";
  public static final String TI_MODULE_NAME = "titanium-identity";
}
