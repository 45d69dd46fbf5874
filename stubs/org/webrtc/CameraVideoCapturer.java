// Stand-in for WebRTC's CameraVideoCapturer (org.webrtc, not served here; its media engine is native).
// There is no camera device here: the capturer reports opening, start, stop and closing to its observer and events
// handler, and delivers no frames.
package org.webrtc;

import android.content.Context;

public class CameraVideoCapturer {
    public interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraOpening(String cameraName);

        void onCameraClosed();
    }

    private final String cameraName;
    private final CameraEventsHandler eventsHandler;
    private CapturerObserver observer;
    private boolean capturing;

    CameraVideoCapturer(String cameraName, CameraEventsHandler eventsHandler) {
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
    }

    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        observer = capturerObserver;
    }

    public void startCapture(int width, int height, int framerate) {
        if (observer == null) {
            eventsHandler.onCameraError("capturer not initialized");
            return;
        }
        if (capturing) return;
        capturing = true;
        eventsHandler.onCameraOpening(cameraName);
        observer.onCapturerStarted(true);
    }

    public void stopCapture() throws InterruptedException {
        if (!capturing) return;
        capturing = false;
        observer.onCapturerStopped();
        eventsHandler.onCameraClosed();
    }

    /** A disposed capturer is no longer initialized. */
    public void dispose() {
        observer = null;
    }
}
