package ti.paint;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "ti.paint";
  public static final String BUILD_TYPE = "release";
  public static final String TI_MODULE_ID = "ti.paint";
  public static final String TI_MODULE_NAME = "paint";
  public static final String TI_MODULE_VERSION = "2.1.0";
  public static final String TI_MODULE_AUTHOR = "Jane Doe";
  public static final String TI_MODULE_LICENSE = "Appcelerator Commercial License";
  public static final String TI_MODULE_COPYRIGHT = "Copyright (c) 2010-2013 by Appcelerator, Inc.";
  public static final String TI_MODULE_DESCRIPTION = "Provides a paint surface user interface view.";
}
