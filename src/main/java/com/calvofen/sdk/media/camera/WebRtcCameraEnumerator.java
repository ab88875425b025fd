package com.calvofen.sdk.media.camera;

import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;

/**
 * Cameras of a WebRTC {@link CameraEnumerator}: what the Camera1 and Camera2 enumerators share. A
 * name is null when no such camera exists.
 */
abstract class WebRtcCameraEnumerator implements CameraEnumeratorInterface {
    private final CameraEnumerator enumerator;

    WebRtcCameraEnumerator(CameraEnumerator enumerator) {
        this.enumerator = enumerator;
    }

    @Override
    public String getNameOfFrontFacingDevice() {
        return firstDevice(true);
    }

    @Override
    public String getNameOfBackFacingDevice() {
        return firstDevice(false);
    }

    private String firstDevice(boolean frontFacing) {
        for (String name : enumerator.getDeviceNames()) {
            if (frontFacing ? enumerator.isFrontFacing(name) : enumerator.isBackFacing(name)) return name;
        }
        return null;
    }

    @Override
    public CameraVideoCapturer createCapturer(String name, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return enumerator.createCapturer(name, eventsHandler);
    }
}
