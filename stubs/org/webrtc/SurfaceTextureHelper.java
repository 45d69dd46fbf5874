// Stand-in for WebRTC's SurfaceTextureHelper (org.webrtc, not served here; its media engine is native).
package org.webrtc;

public class SurfaceTextureHelper {
    final String threadName;
    final EglBase.Context sharedContext;

    private SurfaceTextureHelper(String threadName, EglBase.Context sharedContext) {
        this.threadName = threadName;
        this.sharedContext = sharedContext;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName, sharedContext);
    }
}
