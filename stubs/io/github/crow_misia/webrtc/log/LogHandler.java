// Stand-in for the log handler interface of the mediasoup client library (libmediasoup-android, not served here).
package io.github.crow_misia.webrtc.log;

public interface LogHandler {
    void log(int priority, String tag, Throwable t, String message, Object... args);
}
