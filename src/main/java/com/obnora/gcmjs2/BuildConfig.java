package com.obnora.gcmjs2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.obnora.gcmjs2";
    public static final String BUILD_TYPE = "release";
    // Fields from the module
    public static final String TI_MODULE_NAME = "gcmjs2";
    public static final String TI_MODULE_ID = "com.obnora.gcmjs2";
    public static final String TI_MODULE_VERSION = "2";
    public static final String TI_MODULE_DESCRIPTION = "Hop GCM receiver";
    public static final String TI_MODULE_AUTHOR = "example-author";
    public static final String TI_MODULE_LICENSE = "free usage";
    public static final String TI_MODULE_COPYRIGHT = "Copyright (c) 2015 by Example Company";

}
