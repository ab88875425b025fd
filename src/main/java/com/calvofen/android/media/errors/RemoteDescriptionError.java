package com.calvofen.android.media.errors;

/**
 * A remote SDP description could not be set.
 */
public class RemoteDescriptionError extends MediaEngineException {
    public RemoteDescriptionError(String message) {
        super(message);
    }
}
