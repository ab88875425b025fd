package com.calvofen.android.media.errors;

/**
 * Raised by the media engine, from Java or from native code.
 */
public class MediaEngineException extends Exception {
    public MediaEngineException(String message) {
        super(message);
    }
}
