/*
 * Pairs a chat message with the participant it is tied to, published as an event.
 */
package com.calvofen.sdk.services.chat;

import com.calvofen.sdk.docs.AnnotationEvent;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v2.ChatMessage;

@AnnotationEvent(service = AnnotationServiceType.CommandService)
public class ChatMessageEvent {
    public ChatMessage message;
    public Participant participant;

    /**
     * Leaves both fields null.
     */
    public ChatMessageEvent() {
    }

    public ChatMessageEvent(Participant participant, ChatMessage message) {
        this.participant = participant;
        this.message = message;
    }
}
