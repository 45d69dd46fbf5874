// Stand-in for WebRTC's PeerConnection (org.webrtc, not served here; its media engine is native).
package org.webrtc;

import java.util.List;

public class PeerConnection {
    public static class RTCConfiguration {
        public RTCConfiguration(List<?> iceServers) {
        }
    }
}
