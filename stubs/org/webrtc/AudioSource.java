// Stand-in for WebRTC's AudioSource (org.webrtc, not served here; its media engine is native).
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }
}
