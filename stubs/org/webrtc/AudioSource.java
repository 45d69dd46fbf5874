// Stand-in for WebRTC's AudioSource (org.webrtc, not served here; its media engine is native).
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }

    /** No native source is held here, so there is nothing to free. */
    public void dispose() {
    }
}
