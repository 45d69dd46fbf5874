/*
 * Static helpers that write messages to the Titanium Log at verbose, debug, info, warning and
 * error level, all under one fixed tag, which is also prefixed to the message text.
 */
package com.obnora.touchimageview2;

import org.appcelerator.kroll.common.Log;

public class Logger {
	public final static String TAG = "[HOP][TCHVW]";
	
	public static void trace(String msg) {
		Log.v(TAG, TAG + " " + msg);
	}
	public static void dbg(String msg) {
		Log.d(TAG, TAG + " " + msg);
	}
	public static void info(String msg) {
		Log.i(TAG, TAG + " " + msg);
	}
	public static void warn(String msg) {
		Log.w(TAG, TAG + " " + msg);
	}
	public static void err(String msg) {
		Log.e(TAG, TAG + " " + msg);
	}
	public static void err(String msg, Throwable t) {
		Log.e(TAG, TAG + " " + msg, t);
	}
}
