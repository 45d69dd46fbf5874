// Stand-in for WebRTC's RtpParameters (org.webrtc, not served here; its media engine is native).
package org.webrtc;

public class RtpParameters {
    public static class Encoding {
    }
}
