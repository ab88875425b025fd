// Stand-in for org.webrtc.VideoSource of the vendor's WebRTC build (not available here); plain, frames go nowhere.
package org.webrtc;

public class VideoSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {
    };

    public VideoSource(long nativeSource) {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
    }
}
