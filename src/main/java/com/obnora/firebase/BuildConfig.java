package com.obnora.firebase;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.obnora.firebase";
    public static final String BUILD_TYPE = "release";
    // Fields from the module
    public static final String TI_MODULE_NAME = "Firebase";
    public static final String TI_MODULE_ID = "com.obnora.firebase";
    public static final String TI_MODULE_VERSION = "1.0.0";
    public static final String TI_MODULE_DESCRIPTION = "Firebase";
    public static final String TI_MODULE_AUTHOR = "example-author";
    public static final String TI_MODULE_LICENSE = "private";
    public static final String TI_MODULE_COPYRIGHT = "Copyright (c) 2020 by Example Author";

}
