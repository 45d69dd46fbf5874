/*
 * Thin wrappers over Titanium's Log, one per level, that write every message under one shared tag
 * and also prefix the message text with that tag.
 */
package com.obnora.hopandroid2;

import org.appcelerator.kroll.common.Log;

public class Logger
{
	public static final String TAG = "[HOP][MOD]";

	public static void trace (String msg) { Log.v(TAG, TAG+" "+msg); }
	public static void dbg   (String msg) { Log.d(TAG, TAG+" "+msg); }
	public static void info  (String msg) { Log.i(TAG, TAG+" "+msg); }
	public static void warn  (String msg) { Log.w(TAG, TAG+" "+msg); }
	public static void err   (String msg) { Log.e(TAG, TAG+" "+msg); }
	public static void err   (String msg, Throwable x) { Log.e(TAG, TAG+" "+msg, x); }
}
