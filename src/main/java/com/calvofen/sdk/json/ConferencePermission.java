package com.calvofen.sdk.json;

/**
 * The permissions that a conference access token grants to a participant.
 */
public enum ConferencePermission {
    INVITE,
    KICK,
    UPDATE_PERMISSIONS,
    JOIN,
    SEND_AUDIO,
    SEND_VIDEO,
    SHARE_SCREEN,
    SHARE_VIDEO,
    SHARE_FILE,
    SEND_MESSAGE,
    RECORD,
    STREAM
}
