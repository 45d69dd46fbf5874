/*
 * Static helpers that send widget log lines through the Kroll Log class at verbose, debug, info,
 * warning and error level, all under one tag.
 */
package com.obnora.widget2;

import org.appcelerator.kroll.common.Log;

public class Logger {

    /**
     * Serves as the log tag and is also prepended to each message text.
     */
    static public final String TAG = "[HOP][WIDGET]";
    static public final boolean xtra = false;


    // --------------------------------------------------------------------------------------------
    static public void trace(String msg) {
        Log.v(TAG, TAG + " " + msg);
    }

    static public void dbg(String msg) {
        Log.d(TAG, TAG + " " + msg);
    }

    static public void info(String msg) {
        Log.i(TAG, TAG + " " + msg);
    }

    static public void warn(String msg) {
        Log.w(TAG, TAG + " " + msg);
    }

    static public void err(String msg) {
        Log.e(TAG, TAG + " " + msg);
    }

    static public void err(String msg, Throwable tr) {
        Log.e(TAG, TAG + " " + msg, tr);
    }

}
