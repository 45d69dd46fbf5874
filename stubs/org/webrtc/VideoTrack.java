// Stand-in for WebRTC's VideoTrack (org.webrtc, not served here; its media engine is native).
// Frames its source delivers reach its sinks while it is enabled.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id, VideoSource source) {
        super(id);
        if (source != null) source.tracks.add(this);
    }

    @Override
    public String kind() {
        return VIDEO_TRACK_KIND;
    }

    public void addSink(VideoSink sink) {
        sinks.addIfAbsent(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    void deliver(VideoFrame frame) {
        if (enabled()) for (VideoSink sink : sinks) sink.onFrame(frame);
    }
}
