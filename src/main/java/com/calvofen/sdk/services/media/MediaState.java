package com.calvofen.sdk.services.media;

/**
 * State of a local media (audio or video) in a conference.
 */
public enum MediaState {
    STOPPED,
    STARTING,
    STARTED
}
