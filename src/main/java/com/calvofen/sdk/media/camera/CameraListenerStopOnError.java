/*
 * Handles camera events by stopping the conference's outgoing video when the camera reports an
 * error, and only logs every other event.
 */
package com.calvofen.sdk.media.camera;

import com.calvofen.CalvofenSDK;
import com.calvofen.sdk.logger.CalvofenLogger;

import org.webrtc.CameraVideoCapturer;

public class CameraListenerStopOnError implements CameraVideoCapturer.CameraEventsHandler {

    private final CalvofenLogger Logger = new CalvofenLogger(this.getClass().getSimpleName());

    @Override
    public void onCameraError(String s) {
        Logger.d("onCameraError: error...");
        // The stop runs asynchronously: its result is logged, and a failure only prints a stack
        // trace.
        CalvofenSDK.conference().stopVideo()
                .then(result -> {
                    Logger.d("onCall: stopped video after camera issue " + result);
                })
                .error(Throwable::printStackTrace);
    }

    @Override
    public void onCameraDisconnected() {
        Logger.d("onCameraDisconnected" );
    }

    @Override
    public void onCameraFreezed(String s) {
        Logger.d("onCameraFreezed: " + s);
    }

    @Override
    public void onCameraOpening(String s) {
        Logger.d("onCameraOpening: " + s);
    }

    @Override
    public void onFirstFrameAvailable() {
        Logger.d("onFirstFrameAvailable" );
    }

    @Override
    public void onCameraClosed() {
        Logger.d("onCameraClosed" );
    }
}
