// Stand-in for WebRTC's SurfaceTextureHelper (org.webrtc, not served here; its media engine is native).
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    /** No capture thread or texture is held here, so there is nothing to free. */
    public void dispose() {
    }
}
