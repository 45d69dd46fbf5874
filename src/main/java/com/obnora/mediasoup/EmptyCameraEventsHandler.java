package com.obnora.mediasoup;

import org.webrtc.CameraVideoCapturer;

/**
 * Camera events handler for capturers whose events nobody follows: each event is ignored.
 */
public class EmptyCameraEventsHandler implements CameraVideoCapturer.CameraEventsHandler
{
    @Override
    public void onCameraError (String errorDescription) {}

    @Override
    public void onCameraOpening (String cameraName) {}

    @Override
    public void onCameraClosed ( ) {}
}
