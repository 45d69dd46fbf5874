package ti.storekit;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "ti.storekit";
  public static final String BUILD_TYPE = "release";
  public static final String TI_MODULE_ID = "ti.storekit";
  public static final String TI_MODULE_NAME = "storekit";
  public static final String TI_MODULE_VERSION = "6.0.0";
  public static final String TI_MODULE_AUTHOR = "devuser";
  public static final String TI_MODULE_LICENSE = "Apache License, Version 2.0";
  public static final String TI_MODULE_COPYRIGHT = "Copyright (c) 2022 by Example Studio";
  public static final String TI_MODULE_DESCRIPTION = "Google Play Store billing module for in application purchases";
}
