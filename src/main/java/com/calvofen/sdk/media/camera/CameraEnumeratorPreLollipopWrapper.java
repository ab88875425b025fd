/*
 * Extends the Camera1 enumerator and adds the CameraContext setter that records whether the front
 * camera is the default; the parent builds its WebRTC enumerator without the context.
 */
package com.calvofen.sdk.media.camera;

import android.content.Context;

/**
 * The Camera1 enumerator with the default-camera setting.
 */
public class CameraEnumeratorPreLollipopWrapper extends Camera1Enumerator implements CameraContext {
    private boolean defaultCameraFront;

    public CameraEnumeratorPreLollipopWrapper(Context context) {
        super(context);
    }

    @Override
    public void setDefaultCameraFront(boolean isFront) {
        defaultCameraFront = isFront;
    }
}
