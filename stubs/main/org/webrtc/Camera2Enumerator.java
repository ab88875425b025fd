// Stand-in for org.webrtc.Camera2Enumerator of the vendor's WebRTC build (not available here).
// Plain: the host has a back camera and a front camera; their capturers deliver no frame.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator implements CameraEnumerator {
    private static final String[] NAMES = {"0", "1"};

    public Camera2Enumerator(Context context) {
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
