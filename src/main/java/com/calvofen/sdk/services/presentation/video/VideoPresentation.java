package com.calvofen.sdk.services.presentation.video;

import com.calvofen.sdk.services.presentation.PresentationState;

/**
 * A hosted video shared in a conference, identified by its key.
 */
public class VideoPresentation implements Cloneable {
    public String key;
    public String url;
    public PresentationState state;
    /**
     * Timestamp of the last action that set the playback position.
     */
    public long lastSeekTimestamp;

    public VideoPresentation(String key, String url) {
        this.key = key;
        this.url = url;
    }

    @Override
    public VideoPresentation clone() {
        try {
            return (VideoPresentation) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
