/*
 * Static logging helpers that write through Titanium's Log at verbose, debug, info, warning and
 * error levels. Each uses one tag and also prefixes the tag text to the message.
 */
package com.obnora.mediasoup;

import org.appcelerator.kroll.common.Log;

public class Logger
{
    public static final String TAG = "[HOP][MediaSoup]";

    public static void trace (String msg)
    {
        Log.v(TAG, "[HOP][MediaSoup] " + msg);
    }

    public static void dbg (String msg)
    {
        Log.d(TAG, "[HOP][MediaSoup] " + msg);
    }

    public static void info (String msg)
    {
        Log.i(TAG, "[HOP][MediaSoup] " + msg);
    }

    public static void warn (String msg)
    {
        Log.w(TAG, "[HOP][MediaSoup] " + msg);
    }

    public static void err (String msg)
    {
        Log.e(TAG, "[HOP][MediaSoup] " + msg);
    }

    public static void err (String msg, Throwable t)
    {
        Log.e(TAG, "[HOP][MediaSoup] " + msg, t);
    }
}
