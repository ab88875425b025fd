package com.calvofen.android.media.utils;

import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.VideoCapturer;

/**
 * A convenient obj to return the necessary data to create the Camera video capturer and its resolution
 */
@AnnotationModel(
        service = AnnotationServiceType.MediaDeviceService,
        slug = "android-client-sdk-model-videocapturerbundle"
)
public final class VideoCapturerBundle {
    public int width;
    public int height;
    public int frameRate;
    /**
     * Declared as VideoCapturer, but the constructor only accepts a CameraVideoCapturer.
     */
    public VideoCapturer videoCapturer;
    /**
     * Width, height and frame rate are stored as given; nothing here checks them against the
     * capturer.
     */
    public VideoCapturerBundle(CameraVideoCapturer videoCapturer, int width, int height, int frameRate) {
        this.videoCapturer = videoCapturer;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }
}
