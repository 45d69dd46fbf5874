package net.evdevik.tiws;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";

  public static final String LIBRARY_PACKAGE_NAME = "net.evdevik.tiws";
  public static final String TI_MODULE_NAME = "tiws";
  public static final String TI_MODULE_LICENSE = "Apache License, Version 2.0";
  public static final String TI_MODULE_AUTHOR = "sam example";
  public static final String TI_MODULE_VERSION = "2.1.0";
  public static final String TI_MODULE_ID = "net.evdevik.tiws";
  public static final String TI_MODULE_COPYRIGHT = "Copyright (c) 2012 by sam example <sam@mail.example>";
  public static final String TI_MODULE_DESCRIPTION = "TiWS is a very simple Titanium module (iOS / Android) for creating native websockets.";
}
