// Stand-in for WebRTC's DefaultVideoEncoderFactory (org.webrtc, not served here; its media engine is native).
package org.webrtc;

public class DefaultVideoEncoderFactory {
    final EglBase.Context eglContext;
    final boolean enableIntelVp8Encoder;
    final boolean enableH264HighProfile;

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        this.eglContext = eglContext;
        this.enableIntelVp8Encoder = enableIntelVp8Encoder;
        this.enableH264HighProfile = enableH264HighProfile;
    }
}
