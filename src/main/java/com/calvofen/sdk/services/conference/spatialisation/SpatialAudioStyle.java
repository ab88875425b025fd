package com.calvofen.sdk.services.conference.spatialisation;

/**
 * Spatial audio style of a conference. The lower-case name is sent to the server.
 */
public enum SpatialAudioStyle {
    DISABLED,
    INDIVIDUAL,
    SHARED
}
