// Stand-in for the mediasoup client library's Consumer (libmediasoup-android, not served here; its engine is native).
package io.github.crow_misia.mediasoup;

import org.webrtc.MediaStreamTrack;

/**
 * Closing only disables the track here; the real library's close also releases its native
 * consumer.
 */
public class Consumer {
    public interface Listener {
        void onTransportClose(Consumer consumer);
    }

    private final Listener listener;
    private final String id;
    private final String producerId;
    private final String kind;
    private final MediaStreamTrack track;
    private boolean closed;

    Consumer(Listener listener, String id, String producerId, String kind, MediaStreamTrack track) {
        this.listener = listener;
        this.id = id;
        this.producerId = producerId;
        this.kind = kind;
        this.track = track;
    }

    public String getId() {
        return id;
    }

    public String getProducerId() {
        return producerId;
    }

    public String getKind() {
        return kind;
    }

    public MediaStreamTrack getTrack() {
        return track;
    }

    public void close() {
        if (closed) return;
        closed = true;
        track.setEnabled(false);
    }

    void transportClosed() {
        if (closed) return;
        close();
        if (listener != null) listener.onTransportClose(this);
    }
}
