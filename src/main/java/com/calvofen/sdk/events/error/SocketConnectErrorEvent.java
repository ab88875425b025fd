/*
 * Holds the text of a websocket failure in a public, mutable field; ErrorEvent receives a fixed
 * empty string rather than a conference id.
 */
package com.calvofen.sdk.events.error;

import com.calvofen.sdk.docs.AnnotationEvent;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.events.ErrorEvent;

/**
 * Posted when the websocket of the session failed.
 */
@AnnotationEvent(service = AnnotationServiceType.SessionService)
public class SocketConnectErrorEvent extends ErrorEvent {

    public String message;

    public SocketConnectErrorEvent(String message) {
        super("");
        this.message = message;
    }
}
