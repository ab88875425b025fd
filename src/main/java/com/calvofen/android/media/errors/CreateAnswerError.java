package com.calvofen.android.media.errors;

/**
 * An SDP answer could not be created.
 */
public class CreateAnswerError extends MediaEngineException {
    public CreateAnswerError(String message) {
        super(message);
    }
}
