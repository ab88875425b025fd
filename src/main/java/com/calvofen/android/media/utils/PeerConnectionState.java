package com.calvofen.android.media.utils;

/**
 * Operation to run on a peer connection. The native engine receives its name in lower case.
 */
public enum PeerConnectionState {
    CREATE,
    UPDATE,
    CLOSE
}
