package com.calvofen.sdk.services.chat;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * A chat message as it is received; {@link com.calvofen.sdk.models.v2.ChatMessage} is its public
 * form.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InternalChatMessage {
    public Date time;
    public String content;
    public String type;

    public InternalChatMessage() {
    }
}
