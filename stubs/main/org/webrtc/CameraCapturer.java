// Stand-in for org.webrtc.CameraCapturer of the vendor's WebRTC build (not available here): the capturer of a camera
// that Camera1Enumerator and Camera2Enumerator create. Plain: it delivers no frame; it opens, switches to the next
// camera of its enumerator and closes, and tells its events handler as the real one does.
package org.webrtc;

import android.content.Context;

public class CameraCapturer implements CameraVideoCapturer {
    private final CameraEnumerator enumerator;
    private final CameraEventsHandler eventsHandler;
    private String cameraName;
    private boolean capturing;

    public CameraCapturer(String cameraName, CameraEventsHandler eventsHandler, CameraEnumerator enumerator) {
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
        this.enumerator = enumerator;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        capturing = true;
        if (null != eventsHandler) eventsHandler.onCameraOpening(cameraName);
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        if (capturing && null != eventsHandler) eventsHandler.onCameraClosed();
        capturing = false;
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
    }

    @Override
    public void dispose() {
    }

    /** Switches to the next camera of the enumerator; an error when there is no other camera. */
    @Override
    public synchronized void switchCamera(CameraSwitchHandler switchEventsHandler) {
        String[] names = enumerator.getDeviceNames();
        if (names.length < 2) {
            if (null != switchEventsHandler) switchEventsHandler.onCameraSwitchError("No camera to switch to.");
            return;
        }
        int index = java.util.Arrays.asList(names).indexOf(cameraName);
        cameraName = names[(index + 1) % names.length];
        if (null != switchEventsHandler) switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
    }
}
