package com.calvofen.sdk.json;

/**
 * Sent on the websocket to acknowledge a conference access token.
 */
public class AckMessage {

    public String type = "Ack";

    public String token;

    public AckMessage(String token) {
        this.token = token;
    }
}
