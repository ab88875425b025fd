package com.calvofen.sdk.media.camera;

import android.content.Context;

/**
 * Cameras of the Camera1 API (before Lollipop). A name is null when no such camera exists.
 */
public class Camera1Enumerator extends WebRtcCameraEnumerator {

    public Camera1Enumerator(Context context) {
        super(new org.webrtc.Camera1Enumerator(true));
    }
}
