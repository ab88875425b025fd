/*
 * Models a chat message as a date, text content and message type. It is built either from those
 * three values or by copying an InternalChatMessage, whose type string goes through
 * ChatMessageType.fromString.
 */
package com.calvofen.sdk.models.v2;

import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.services.chat.InternalChatMessage;

import java.util.Date;

@AnnotationModel(service = AnnotationServiceType.CommandService, slug = "android-client-sdk-model-chatmessage")
public class ChatMessage {
    public Date date;

    public String content;

    public ChatMessageType type;

    private ChatMessage() {}

    public ChatMessage(Date date, String content, ChatMessageType type) {
        this.date = date;
        this.content = content;
        this.type = type;
    }

    public ChatMessage(InternalChatMessage internal) {
        // Only the Date reference is copied, so later changes to the internal message's Date
        // object also show up here.
        date = internal.time;
        content = internal.content;
        type = ChatMessageType.fromString(internal.type);
    }
}
