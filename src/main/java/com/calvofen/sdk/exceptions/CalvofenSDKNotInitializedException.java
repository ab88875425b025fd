package com.calvofen.sdk.exceptions;

/**
 * Thrown when the SDK is used before it was initialized.
 */
public class CalvofenSDKNotInitializedException extends IllegalStateException {

    public CalvofenSDKNotInitializedException(String message) {
        super(message);
    }
}
