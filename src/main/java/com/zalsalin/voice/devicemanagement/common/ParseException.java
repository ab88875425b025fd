package com.zalsalin.voice.devicemanagement.common;

/**
 * Thrown when an intent lacks an extra or carries a value that cannot be parsed.
 */
public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
