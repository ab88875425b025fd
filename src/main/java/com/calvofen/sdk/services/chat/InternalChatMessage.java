package com.calvofen.sdk.services.chat;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * A chat message as it is sent and received; {@link com.calvofen.sdk.models.v2.ChatMessage} is
 * its public form.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InternalChatMessage {
    public Date time;
    public String content;
    public String type;

    public InternalChatMessage() {
    }

    public InternalChatMessage(Date time, String content, String type) {
        this.time = time;
        this.content = content;
        this.type = type;
    }
}
