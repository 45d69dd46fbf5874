package com.obnora.hopandroid2;

public final class BuildConfig {

	public static final boolean DEBUG = false;
	public static final String LIBRARY_PACKAGE_NAME = "com.obnora.hopandroid2";
	public static final String TI_MODULE_NAME = "hopandroid2";
	public static final String TI_MODULE_ID = "com.obnora.hopandroid2";
	public static final String TI_MODULE_VERSION = "2";
	public static final String TI_MODULE_COPYRIGHT = "Copyright (c) 2014 by Example Labs";
	public static final String TI_MODULE_DESCRIPTION = "Hop Titanium modules for Android";
	public static final String TI_MODULE_LICENSE = "free usage";
	public static final String TI_MODULE_AUTHOR = "module-author";
	public static final String BUILD_TYPE = "release";

}
