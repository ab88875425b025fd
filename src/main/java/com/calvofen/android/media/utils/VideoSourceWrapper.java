package com.calvofen.android.media.utils;

import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;

/**
 * A capturer together with the video source it feeds, the native handle of that source and the texture helper
 * the capturer draws with.
 */
public class VideoSourceWrapper {
    public VideoCapturer videoCapturer;
    public VideoSource capturerVideoSource;
    public long capturerNativeSource;
    public SurfaceTextureHelper textureHelper;

    public VideoSourceWrapper(VideoCapturer videoCapturer, VideoSource capturerVideoSource, long capturerNativeSource,
                              SurfaceTextureHelper textureHelper) {
        this.videoCapturer = videoCapturer;
        this.capturerVideoSource = capturerVideoSource;
        this.capturerNativeSource = capturerNativeSource;
        this.textureHelper = textureHelper;
    }

    /**
     * Frees the source and the texture helper with its thread, once the capturer is disposed.
     */
    public void dispose() {
        capturerVideoSource.dispose();
        textureHelper.dispose();
    }
}
