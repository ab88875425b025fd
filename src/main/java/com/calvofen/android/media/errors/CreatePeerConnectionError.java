package com.calvofen.android.media.errors;

/**
 * A peer connection could not be created.
 */
public class CreatePeerConnectionError extends MediaEngineException {
    public CreatePeerConnectionError(String message) {
        super(message);
    }
}
