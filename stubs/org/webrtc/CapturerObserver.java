// Stand-in for WebRTC's CapturerObserver (org.webrtc, not served here; its media engine is native).
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
