/*
 * Session service event carrying the new WebSocket connection state.
 */
package com.calvofen.sdk.events.sdk;

import com.calvofen.sdk.docs.AnnotationEvent;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.services.authenticate.WebSocketState;

@AnnotationEvent(service = AnnotationServiceType.SessionService)
public class SocketStateChangeEvent {
    public WebSocketState state;

    public SocketStateChangeEvent(WebSocketState state) {
        this.state = state;
    }
}
