package com.calvofen.sdk.media.camera;

import android.content.Context;

import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;

/**
 * Cameras of the Camera1 API (before Lollipop). A name is null when no such camera exists.
 */
public class Camera1Enumerator implements CameraEnumeratorInterface {
    private final CameraEnumerator enumerator;

    public Camera1Enumerator(Context context) {
        enumerator = new org.webrtc.Camera1Enumerator(true);
    }

    @Override
    public String getNameOfFrontFacingDevice() {
        for (String name : enumerator.getDeviceNames()) {
            if (enumerator.isFrontFacing(name)) return name;
        }
        return null;
    }

    @Override
    public String getNameOfBackFacingDevice() {
        for (String name : enumerator.getDeviceNames()) {
            if (enumerator.isBackFacing(name)) return name;
        }
        return null;
    }

    @Override
    public CameraVideoCapturer createCapturer(String name, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return enumerator.createCapturer(name, eventsHandler);
    }
}
