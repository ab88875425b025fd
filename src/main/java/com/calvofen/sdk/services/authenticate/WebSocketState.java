package com.calvofen.sdk.services.authenticate;

/**
 * State of the websocket of the session.
 */
public enum WebSocketState {
    CONNECTING,
    CONNECTED,
    CLOSING,
    CLOSED
}
