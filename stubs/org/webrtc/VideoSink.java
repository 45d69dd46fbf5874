// Stand-in for WebRTC's VideoSink (org.webrtc, not served here; its media engine is native).
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
