// Stand-in for org.webrtc.Camera2Enumerator of the vendor's WebRTC build (not available here).
// Plain: the host has a back camera and a front camera; their capturers deliver no frame.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator extends HostCameraEnumerator {
    public Camera2Enumerator(Context context) {
        super("0", "1");
    }
}
