// Stand-in for the mediasoup client library's entry point (libmediasoup-android, not served here; its engine is native).
// It keeps the log handler, through which the stand-in's transports report what they do.
package io.github.crow_misia.mediasoup;

import android.content.Context;
import android.util.Log;

import io.github.crow_misia.webrtc.log.LogHandler;

public class MediasoupClient {
    private static LogHandler logHandler;

    public static void initialize(Context context, LogHandler handler) {
        logHandler = handler;
        log("initialized for %s", context.getPackageName());
    }

    static void log(String message, Object... args) {
        if (logHandler != null) logHandler.log(Log.INFO, "client", null, message, args);
    }
}
