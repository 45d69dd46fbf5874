// Stands in for the Titanium SDK class org.appcelerator.kroll.common.Log: hands on to android.util.Log.
package org.appcelerator.kroll.common;

public class Log {
	public static int v(String tag, String msg) {
		return android.util.Log.v(tag, msg);
	}

	public static int d(String tag, String msg) {
		return android.util.Log.d(tag, msg);
	}

	public static int i(String tag, String msg) {
		return android.util.Log.i(tag, msg);
	}

	public static int w(String tag, String msg) {
		return android.util.Log.w(tag, msg);
	}

	public static int w(String tag, String msg, Throwable t) {
		return android.util.Log.w(tag, msg, t);
	}

	public static int e(String tag, String msg) {
		return android.util.Log.e(tag, msg);
	}

	public static int e(String tag, String msg, Throwable t) {
		return android.util.Log.e(tag, msg, t);
	}
}
