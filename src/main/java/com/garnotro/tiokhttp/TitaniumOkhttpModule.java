/*
 * Offers static logging helpers at verbose, warning and error levels, each putting the fixed tag
 * both as the log tag and at the start of the message text.
 */
package com.garnotro.tiokhttp;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.Log;

public class TitaniumOkhttpModule extends KrollModule {
    // region Std
    // Standard Debugging variables
    public static final String TAG = "[HOP][OKHTTP]";

    public static void logd(String message) {
        // Despite the name, this writes at verbose level, not debug.
        Log.v(TAG, TAG + " " + message);
    }

    public static void logw(String message) {
        Log.w(TAG, TAG + " " + message);
    }

    /**
     * Passes the throwable through with the tagged message so it is logged together with the
     * warning.
     */
    public static void logw(String message, Throwable e) {
        Log.w(TAG, TAG + " " + message, e);
    }

    public static void loge(String message) {
        Log.e(TAG, TAG + " " + message);
    }

    public static void loge(String message, Throwable e) {
        Log.e(TAG, TAG + " " + message, e);
    }
    // endregion
}
