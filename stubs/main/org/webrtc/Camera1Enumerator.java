// Stand-in for org.webrtc.Camera1Enumerator of the vendor's WebRTC build (not available here).
// Plain: the host has a back camera and a front camera; their capturers deliver no frame.
package org.webrtc;

public class Camera1Enumerator extends HostCameraEnumerator {
    public Camera1Enumerator(boolean captureToTexture) {
        super("Camera 0, Facing back, Orientation 90", "Camera 1, Facing front, Orientation 270");
    }
}
