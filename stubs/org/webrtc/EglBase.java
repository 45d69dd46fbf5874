// Stand-in for WebRTC's EglBase (org.webrtc, not served here; its media engine is native).
// There is no GL here: an EglBase only hands out its context, shared with the one it was created from.
package org.webrtc;

public class EglBase {
    public static class Context {
    }

    private Context context;

    private EglBase(Context context) {
        this.context = context;
    }

    public static EglBase create() {
        return new EglBase(new Context());
    }

    public static EglBase create(Context sharedContext) {
        return new EglBase(sharedContext != null ? sharedContext : new Context());
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
        context = null;
    }
}
