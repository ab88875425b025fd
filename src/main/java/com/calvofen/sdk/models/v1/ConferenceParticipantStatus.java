package com.calvofen.sdk.models.v1;

/**
 * Status of a participant in a conference, as reported by the server.
 */
public enum ConferenceParticipantStatus {
    INVITED,
    CONNECTING,
    ON_AIR,
    DECLINED,
    LEFT,
    KICKED,
    ERROR
}
