// Stand-in for the mediasoup client library's Producer (libmediasoup-android, not served here; its engine is native).
package io.github.crow_misia.mediasoup;

import org.webrtc.MediaStreamTrack;

/**
 * Pausing and closing only set flags here; no media is sent or stopped, unlike the real producer,
 * whose pause halts sending.
 */
public class Producer {
    public interface Listener {
        void onTransportClose(Producer producer);
    }

    private final Listener listener;
    private final String id;
    private final String kind;
    private MediaStreamTrack track;
    private boolean paused;
    private boolean closed;

    Producer(Listener listener, String id, String kind, MediaStreamTrack track) {
        this.listener = listener;
        this.id = id;
        this.kind = kind;
        this.track = track;
    }

    public String getId() {
        return id;
    }

    public String getKind() {
        return kind;
    }

    public MediaStreamTrack getTrack() {
        return track;
    }

    public boolean getPaused() {
        return paused;
    }

    public boolean getClosed() {
        return closed;
    }

    public void pause() {
        if (!closed) paused = true;
    }

    public void resume() {
        if (!closed) paused = false;
    }

    public void setTrack(MediaStreamTrack newTrack) throws MediasoupException {
        if (closed) throw new MediasoupException("producer closed");
        if (newTrack != null && !kind.equals(newTrack.kind())) throw new MediasoupException("track kind differs");
        track = newTrack;
    }

    public void close() {
        closed = true;
    }

    void transportClosed() {
        if (closed) return;
        closed = true;
        if (listener != null) listener.onTransportClose(this);
    }
}
