package com.calvofen.android.media.stream;

/**
 * Video track of a media stream, held by its native pointer.
 */
public class VideoTrack {
    private final long nativeTrack;

    public VideoTrack(long nativeTrack) {
        this.nativeTrack = nativeTrack;
    }
}
