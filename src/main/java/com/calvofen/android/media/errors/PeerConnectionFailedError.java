/*
 * Checked exception with a message, extending Exception, not MediaEngineException.
 */
package com.calvofen.android.media.errors;

/**
 * A peer connection failed.
 */
public class PeerConnectionFailedError extends Exception {
    public PeerConnectionFailedError(String message) {
        super(message);
    }
}
