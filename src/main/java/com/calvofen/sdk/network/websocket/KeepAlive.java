package com.calvofen.sdk.network.websocket;

/**
 * Keep-alive sent on the websocket, numbered from 0 for each connection.
 */
public class KeepAlive {

    public String type = "KeepAlive";

    public int seq;

    public KeepAlive(int seq) {
        this.seq = seq;
    }
}
