// Stand-in for WebRTC's MediaConstraints (org.webrtc, not served here; its media engine is native).
package org.webrtc;

public class MediaConstraints {
}
