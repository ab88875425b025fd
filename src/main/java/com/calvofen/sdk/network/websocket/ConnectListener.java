package com.calvofen.sdk.network.websocket;

import com.calvofen.sdk.events.error.HttpException;

import okhttp3.WebSocket;

/**
 * Told once whether a connection attempt of WebSocketProxy succeeded.
 */
public interface ConnectListener {

    void onConnect(WebSocket webSocket);

    void onConnectError(HttpException exception);
}
