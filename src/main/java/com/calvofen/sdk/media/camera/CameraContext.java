package com.calvofen.sdk.media.camera;

/**
 * The camera settings of the media device service.
 */
public interface CameraContext {
    /**
     * Records whether the front camera is the default one.
     */
    void setDefaultCameraFront(boolean isFront);
}
