package com.calvofen.sdk.media.camera;

import android.content.Context;

import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;

/**
 * Cameras of the Camera2 API (Lollipop on). A name is null when no such camera exists.
 */
public class Camera2Enumerator implements CameraEnumeratorInterface {
    private final CameraEnumerator enumerator;

    public Camera2Enumerator(Context context) {
        enumerator = new org.webrtc.Camera2Enumerator(context);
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
