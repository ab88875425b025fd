package com.calvofen.android.media.errors;

/**
 * Raised by native code on a DVC failure.
 */
public class DvcError extends MediaEngineException {
    public DvcError(String message) {
        super(message);
    }
}
