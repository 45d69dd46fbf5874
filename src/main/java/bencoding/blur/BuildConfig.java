package bencoding.blur;

public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "bencoding.blur";
    public static final String TI_MODULE_AUTHOR = "Alex Sample";
    public static final String TI_MODULE_COPYRIGHT = "Copyright (c) 2014 by Alex Sample (asample)";
    public static final String TI_MODULE_DESCRIPTION = "BlurView implementation for Titanium";
    public static final String TI_MODULE_ID = "bencoding.blur";
    public static final String TI_MODULE_LICENSE = "Apache 2.0";
    public static final String TI_MODULE_NAME = "blurview";
    public static final String TI_MODULE_VERSION = "0.4.0";
}
