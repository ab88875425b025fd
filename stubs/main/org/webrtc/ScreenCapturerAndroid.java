// Stand-in for org.webrtc.ScreenCapturerAndroid of the vendor's WebRTC build (not available here): the capturer an app
// hands to MediaEngine.startScreenCapturer. Plain: there is no media projection here, so it delivers no frame; it
// tells the projection callback when the capture stops.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid implements VideoCapturer {
    private final MediaProjection.Callback mediaProjectionCallback;
    private boolean capturing;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        capturing = true;
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        if (capturing && null != mediaProjectionCallback) mediaProjectionCallback.onStop();
        capturing = false;
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
    }

    @Override
    public void dispose() {
    }
}
