// Stands in for the Titanium SDK class org.appcelerator.kroll.common.TiConfig: build-time logging switch.
package org.appcelerator.kroll.common;

public class TiConfig {
	public static boolean LOGD = false;
}
