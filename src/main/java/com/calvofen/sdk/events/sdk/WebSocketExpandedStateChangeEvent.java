/*
 * Wraps one WebSocketExpandedState value for subscribers; unlike the success and error events it
 * extends nothing, so it has no conference id or getType.
 */
package com.calvofen.sdk.events.sdk;

import com.calvofen.sdk.docs.AnnotationEvent;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.services.authenticate.WebSocketExpandedState;

/**
 * Reports websocket state changes, reconnections included.
 */
@AnnotationEvent(service = AnnotationServiceType.SessionService)
public class WebSocketExpandedStateChangeEvent {
    public WebSocketExpandedState state;

    public WebSocketExpandedStateChangeEvent(WebSocketExpandedState state) {
        this.state = state;
    }
}
