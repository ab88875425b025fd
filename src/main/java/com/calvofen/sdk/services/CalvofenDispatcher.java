package com.calvofen.sdk.services;

import com.calvofen.sdk.events.sdk.SocketStateChangeEvent;
import com.calvofen.sdk.services.authenticate.WebSocketState;

import org.greenrobot.eventbus.EventBus;

/**
 * Turns what the websocket reports into events on the bus of the SDK.
 */
public class CalvofenDispatcher {

    private CalvofenDispatcher() {
    }

    public static void dispatch(WebSocketState state) {
        EventBus.getDefault().post(new SocketStateChangeEvent(state));
    }

    /**
     * @param type    CalvofenWebSocket.SOCKET_MESSAGE with the text received, or
     *                CalvofenWebSocket.SOCKET_ERROR with the error text
     */
    public static void dispatch(String type, String payload) {
        throw new UnsupportedOperationException();
    }
}
