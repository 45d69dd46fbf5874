// Stand-in for WebRTC's Camera1Enumerator (org.webrtc, not served here; its media engine is native).
// Cameras come from the platform's android.hardware.Camera list, named by their index.
package org.webrtc;

import android.hardware.Camera;

import java.util.Arrays;

@SuppressWarnings("deprecation")
public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator() {
    }

    @Override
    public String[] getDeviceNames() {
        // Names are bare indices here; WebRTC's Camera1Enumerator names each camera by its index,
        // facing and orientation.
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) names[i] = String.valueOf(i);
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return Arrays.asList(getDeviceNames()).contains(deviceName) ? new CameraVideoCapturer(deviceName, eventsHandler) : null;
    }

    private int facing(String deviceName) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Integer.parseInt(deviceName), info);
        return info.facing;
    }
}
