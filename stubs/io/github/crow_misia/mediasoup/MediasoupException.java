// Stand-in for the mediasoup client library's exception (libmediasoup-android, not served here).
package io.github.crow_misia.mediasoup;

public class MediasoupException extends Exception {
    public MediasoupException(String message) {
        super(message);
    }
}
