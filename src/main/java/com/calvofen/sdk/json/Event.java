package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.events.v3.VideoForwardedChangedEvent;
import com.calvofen.sdk.events.websocket.InternalActiveSpeakerChangeEvent;
import com.calvofen.sdk.events.websocket.InternalInvitationReceivedEvent;
import com.calvofen.sdk.services.conference.ParticipantsChangedPush;
import com.calvofen.sdk.services.chat.InternalChatMessageEvent;

/**
 * Root of the events pushed by the server. The "type" property of a pushed JSON object names its
 * class; getType() returns that same name, so it is also written when an event is serialized.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(FilePresentationUpdated.class),
        @JsonSubTypes.Type(VideoPresentationStarted.class),
        @JsonSubTypes.Type(VideoPresentationStopped.class),
        @JsonSubTypes.Type(VideoPresentationPaused.class),
        @JsonSubTypes.Type(VideoPresentationPlay.class),
        @JsonSubTypes.Type(VideoPresentationSeek.class),
        @JsonSubTypes.Type(ConferenceStats.class),
        @JsonSubTypes.Type(ConferenceEnded.class),
        @JsonSubTypes.Type(ConferenceDestroyedPush.class),
        @JsonSubTypes.Type(InternalInvitationReceivedEvent.class),
        @JsonSubTypes.Type(InternalActiveSpeakerChangeEvent.class),
        @JsonSubTypes.Type(VideoForwardedChangedEvent.class),
        @JsonSubTypes.Type(ParticipantsChangedPush.class),
        @JsonSubTypes.Type(InternalChatMessageEvent.class)
})
public abstract class Event {

    /**
     * @return the JsonTypeName of the class, or its simple name when it has none
     */
    public String getType() {
        JsonTypeName name = getClass().getAnnotation(JsonTypeName.class);
        return null != name ? name.value() : getClass().getSimpleName();
    }
}
