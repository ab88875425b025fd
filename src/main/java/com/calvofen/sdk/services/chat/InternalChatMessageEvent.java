package com.calvofen.sdk.services.chat;

import com.calvofen.sdk.json.Event;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Pushed by the server to each participant of a conference when a message is sent to it: the
 * message and the id of its sender. It is posted as a {@link ChatMessageEvent}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("ChatMessage")
public class InternalChatMessageEvent extends Event {

    public String conferenceId;

    public String userId;

    public InternalChatMessage message;
}
