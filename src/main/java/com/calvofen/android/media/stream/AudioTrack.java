package com.calvofen.android.media.stream;

/**
 * Audio track of a media stream, held by its native pointer.
 */
public class AudioTrack {
    private final long nativeTrack;

    public AudioTrack(long nativeTrack) {
        this.nativeTrack = nativeTrack;
    }
}
