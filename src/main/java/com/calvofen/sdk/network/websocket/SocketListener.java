/*
 * Callbacks that WebSocketProxy invokes while its websocket connects, receives text, fails,
 * changes state, drops, reconnects or closes, so that its owner can follow the connection.
 */
package com.calvofen.sdk.network.websocket;

import com.calvofen.sdk.events.error.HttpException;
import com.calvofen.sdk.services.authenticate.WebSocketState;

import okhttp3.WebSocket;

/**
 * Told by WebSocketProxy of what happens to its websocket.
 */
public interface SocketListener {

    void onConnect(WebSocket webSocket);

    void onTextMessage(String message);

    void onError(HttpException exception);

    void onStateChanged(WebSocketState newState);

    void onDisconnected();

    void onClose();

    void onReconnecting();

    void onConnecting();
}
