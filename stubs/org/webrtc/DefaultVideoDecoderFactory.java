// Stand-in for WebRTC's DefaultVideoDecoderFactory (org.webrtc, not served here; its media engine is native).
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
