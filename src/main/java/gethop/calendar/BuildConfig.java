package gethop.calendar;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "gethop.calendar";
  public static final String BUILD_TYPE = "release";
  public static final String TI_MODULE_ID = "gethop.calendar";
  public static final String TI_MODULE_NAME = "gethop.calendar";
  public static final String TI_MODULE_VERSION = "2";
  public static final String TI_MODULE_DESCRIPTION = "Hop Calendar";
  public static final String TI_MODULE_AUTHOR = "sample_dev";
  public static final String TI_MODULE_LICENSE = "free usage";
  public static final String TI_MODULE_COPYRIGHT = "Copyright (c) 2015 by Sample Studio";
}
