package com.calvofen.sdk.exceptions;

/**
 * Receives the exceptions that the SDK reports.
 */
public interface ExceptionListener {

    void onException(Throwable throwable);
}
