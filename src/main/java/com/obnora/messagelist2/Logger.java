/*
 * Writes to the Titanium log under one fixed tag and also prefixes each message with that tag, so
 * the text itself stays tagged. scroll adds a [scroll] marker at verbose level.
 */
package com.obnora.messagelist2;

import org.appcelerator.kroll.common.Log;

public class Logger {
	public static final String TAG = "[HOP][MSGLST]";
	
    public static void trace(String s) {
        Log.v(TAG, TAG + " " + s); 
    }
    public static void dbg(String s) {
        Log.d(TAG, TAG + " " + s); 
    }
    public static void info(String s) {
        Log.i(TAG, TAG + " " + s); 
    }
    public static void warn(String s) {
        Log.w(TAG, TAG + " " + s); 
    }
    public static void err(String s) {
        Log.e(TAG, TAG + " " + s); 
    }
    public static void err(String s, Throwable e) {
        Log.e(TAG, TAG + " " + s, e); 
    }
    
    // For scroll debugging
    public static void scroll(String s) {
        Log.v(TAG, TAG + "[scroll] " + s);
    }

}
