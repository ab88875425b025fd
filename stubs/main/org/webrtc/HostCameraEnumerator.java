// Not a WebRTC type: the part the Camera1Enumerator and Camera2Enumerator stand-ins share (package-private, so the
// project cannot name it). Plain: the host has a back camera and a front camera, under the names the API gives them;
// their capturers deliver no frame.
package org.webrtc;

abstract class HostCameraEnumerator implements CameraEnumerator {
    private final String[] names;

    /** @param names the back camera's name, then the front camera's */
    HostCameraEnumerator(String... names) {
        this.names = names;
    }

    @Override
    public String[] getDeviceNames() {
        return names.clone();
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return names[1].equals(deviceName);
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return names[0].equals(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(deviceName, eventsHandler, this);
    }
}
