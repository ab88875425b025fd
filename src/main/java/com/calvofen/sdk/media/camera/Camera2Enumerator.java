package com.calvofen.sdk.media.camera;

import android.content.Context;

/**
 * Cameras of the Camera2 API (Lollipop on). A name is null when no such camera exists.
 */
public class Camera2Enumerator extends WebRtcCameraEnumerator {

    public Camera2Enumerator(Context context) {
        super(new org.webrtc.Camera2Enumerator(context));
    }
}
