// Stand-in for WebRTC's VideoProcessor (org.webrtc, not served here; its media engine is native).
package org.webrtc;

public interface VideoProcessor extends CapturerObserver {
    class FrameAdaptationParameters {
        public final boolean drop;

        public FrameAdaptationParameters(boolean drop) {
            this.drop = drop;
        }
    }

    void onFrameCaptured(VideoFrame frame, FrameAdaptationParameters parameters);

    void setSink(VideoSink sink);
}
