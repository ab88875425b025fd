// Stand-in for org.webrtc.Camera1Enumerator of the vendor's WebRTC build (not available here).
// Plain: the host has a back camera and a front camera; their capturers deliver no frame.
package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {
    private static final String[] NAMES = {"Camera 0, Facing back, Orientation 90", "Camera 1, Facing front, Orientation 270"};

    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        return NAMES.clone();
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return NAMES[1].equals(deviceName);
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return NAMES[0].equals(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(deviceName, eventsHandler, this);
    }
}
