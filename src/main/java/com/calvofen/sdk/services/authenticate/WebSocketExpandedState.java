package com.calvofen.sdk.services.authenticate;

/**
 * State of the websocket of the session, telling a reconnection apart.
 */
public enum WebSocketExpandedState {
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    CLOSING,
    CLOSED
}
