package com.calvofen.sdk.services.media;

import androidx.annotation.Nullable;

/**
 * The adapter used when the application sets none. The camera capture format is {@link #DEFAULT}.
 */
public class DefaultVideoAdapter implements VideoAdapter {

    public static final VideoFormat DEFAULT = new VideoFormat(1280, 720, 30);

    /**
     * The default adapter keeps the default format whatever the SDP says.
     */
    @Override
    public void updateSDP(@Nullable String sdp) {
    }

    public static class VideoFormat {
        public final int width;
        public final int height;
        public final int fps;

        public VideoFormat(int width, int height, int fps) {
            this.width = width;
            this.height = height;
            this.fps = fps;
        }
    }
}
