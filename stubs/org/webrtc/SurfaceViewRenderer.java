// Stand-in for WebRTC's SurfaceViewRenderer (org.webrtc, not served here; its media engine is native).
// A plain SurfaceView that draws nothing (no GL renderer here), so mirroring and scaling change nothing; it reports
// the first frame and each change of frame size or rotation to its RendererEvents.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents events;
    private int frameWidth, frameHeight, frameRotation;
    private boolean firstFrameRendered;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        events = rendererEvents;
        firstFrameRendered = false;
        frameWidth = frameHeight = frameRotation = 0;
    }

    public void setMirror(boolean mirror) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void release() {
        events = null;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents listener = events;
        if (listener == null) return;
        if (!firstFrameRendered) {
            firstFrameRendered = true;
            listener.onFirstFrameRendered();
        }
        int width = frame.getBuffer().getWidth(), height = frame.getBuffer().getHeight(), rotation = frame.getRotation();
        if (width != frameWidth || height != frameHeight || rotation != frameRotation) {
            frameWidth = width;
            frameHeight = height;
            frameRotation = rotation;
            listener.onFrameResolutionChanged(width, height, rotation);
        }
    }
}
