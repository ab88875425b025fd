package com.calvofen.sdk.media.camera;

import org.webrtc.CameraVideoCapturer;

/**
 * Names the front and back cameras and builds a capturer for a camera name.
 */
public interface CameraEnumeratorInterface {
    String getNameOfFrontFacingDevice();

    String getNameOfBackFacingDevice();

    CameraVideoCapturer createCapturer(String name, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
