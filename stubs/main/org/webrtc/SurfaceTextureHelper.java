// Stand-in for org.webrtc.SurfaceTextureHelper of the vendor's WebRTC build (not available here); plain, no texture thread.
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }

    public static SurfaceTextureHelper create(String threadName, EglBaseInteracts.Context sharedContext) {
        return new SurfaceTextureHelper();
    }
}
