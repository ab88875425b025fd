package com.calvofen.android.media.utils;

import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;

/**
 * A capturer together with the video source it feeds and the native handle of that source.
 */
public class VideoSourceWrapper {
    public VideoCapturer videoCapturer;
    public VideoSource capturerVideoSource;
    public long capturerNativeSource;

    public VideoSourceWrapper(VideoCapturer videoCapturer, VideoSource capturerVideoSource, long capturerNativeSource) {
        this.videoCapturer = videoCapturer;
        this.capturerVideoSource = capturerVideoSource;
        this.capturerNativeSource = capturerNativeSource;
    }
}
