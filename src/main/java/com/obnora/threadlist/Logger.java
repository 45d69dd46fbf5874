/*
 * Static wrappers over Kroll's Log for verbose, debug, info, warn and error levels, using TAG both
 * as the log tag and as a prefix inside each message; DbgPic and DbgUpdateAnimation have empty
 * bodies and log nothing.
 */
package com.obnora.threadlist;

import org.appcelerator.kroll.common.Log;

public class Logger {
    
	public static final boolean SLOW_ANIMATION = false;
	
    public static final String TAG = "[HOP][TRDLST]";

    public static void trace(String msg) {
        Log.v(TAG, TAG + " " + msg);
    }

    public static void dbg(String msg) {
        Log.d(TAG, TAG + " " + msg);
    }

    public static void DbgPic(String msg) {
    }

    public static void DbgUpdateAnimation(String msg) {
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
