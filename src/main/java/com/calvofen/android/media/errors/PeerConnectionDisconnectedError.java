package com.calvofen.android.media.errors;

/**
 * A peer connection was disconnected.
 */
public class PeerConnectionDisconnectedError extends Exception {
    public PeerConnectionDisconnectedError(String message) {
        super(message);
    }
}
