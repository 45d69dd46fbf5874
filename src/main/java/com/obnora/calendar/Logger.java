/*
 * Static logging helpers that write each message to the Titanium Log at one severity level, using
 * TAG as the log tag and also as a prefix of the text.
 */
package com.obnora.calendar;

import org.appcelerator.kroll.common.Log;

public class Logger
{
  public static final String TAG = "[HOP][CAL]";

  public static void trace(String text)
  {
    Log.v(TAG, TAG + " " + text);
  }

  public static void dbg(String text)
  {
    Log.d(TAG, TAG + " " + text);
  }

  public static void info(String text)
  {
    Log.i(TAG, TAG + " " + text);
  }

  public static void warn(String text)
  {
    Log.w(TAG, TAG + " " + text);
  }

  public static void err(String text)
  {
    Log.e(TAG, TAG + " " + text);
  }

  /**
   * Same as the single-argument err, but also passes the throwable to the log call along with the
   * message.
   */
  public static void err(String text, Throwable e)
  {
    Log.e(TAG, TAG + " " + text, e);
  }
}
