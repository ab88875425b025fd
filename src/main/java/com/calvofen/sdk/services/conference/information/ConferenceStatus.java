package com.calvofen.sdk.services.conference.information;

/**
 * Lifecycle of a conference as seen by the local participant.
 */
public enum ConferenceStatus {
    UNINITIALIZED,
    CREATING,
    CREATED,
    JOINING,
    JOINED,
    LEAVING,
    LEFT,
    ERROR
}
