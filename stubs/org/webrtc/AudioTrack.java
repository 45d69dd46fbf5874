// Stand-in for WebRTC's AudioTrack (org.webrtc, not served here; its media engine is native).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }

    @Override
    public String kind() {
        return AUDIO_TRACK_KIND;
    }
}
