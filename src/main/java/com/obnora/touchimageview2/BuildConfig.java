package com.obnora.touchimageview2;

/**
 * Automatic generated file. DO NOT MODIFY
 * 
 * This class contains build-time configuration information and metadata about
 * this module.
 */
public final class BuildConfig {
	/** The module name **/
	public static final String TI_MODULE_NAME = "touchimageview2";
	/** The module ID **/
	public static final String TI_MODULE_ID = "com.obnora.touchimageview2";
	/** Whether this is a debug build **/
	public static final boolean DEBUG = false;
	/** The library package name **/
	public static final String LIBRARY_PACKAGE_NAME = "com.obnora.touchimageview2";
	/** The build type **/
	public static final String BUILD_TYPE = "release";
	/** The module version **/
	public static final String TI_MODULE_VERSION = "2";
	/** The module description **/
    public static final String TI_MODULE_DESCRIPTION = "Hop TouchImageView2 for Android";
	/** The module author **/
    public static final String TI_MODULE_AUTHOR = "module-author";
	/** The module license **/
    public static final String TI_MODULE_LICENSE = "free usage";
	/** The module copyright **/
    public static final String TI_MODULE_COPYRIGHT = "Copyright (c) 2015 by Example Company";
}
