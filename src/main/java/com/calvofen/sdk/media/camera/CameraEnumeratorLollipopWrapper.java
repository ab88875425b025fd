/*
 * Extends the Camera2 enumerator, to which the context is passed, and adds the CameraContext
 * setter that records whether the front camera should be the default one.
 */
package com.calvofen.sdk.media.camera;

import android.content.Context;

/**
 * The Camera2 enumerator with the default-camera setting.
 */
public class CameraEnumeratorLollipopWrapper extends Camera2Enumerator implements CameraContext {
    private boolean defaultCameraFront;

    public CameraEnumeratorLollipopWrapper(Context context) {
        super(context);
    }

    @Override
    public void setDefaultCameraFront(boolean isFront) {
        defaultCameraFront = isFront;
    }
}
