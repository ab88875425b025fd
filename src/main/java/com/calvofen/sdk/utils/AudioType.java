package com.calvofen.sdk.utils;

/**
 * Kinds of sounds the SDK plays.
 */
public enum AudioType {
    /** Ringing, while a conference is being joined or an invitation is pending. */
    RING,
    /** Played when the conference is left. */
    HANGUP
}
