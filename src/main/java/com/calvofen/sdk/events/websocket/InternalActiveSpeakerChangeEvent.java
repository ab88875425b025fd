package com.calvofen.sdk.events.websocket;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.json.Event;

import java.util.List;

/**
 * Pushed by the server with the ids of the participants speaking in a conference.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("ActiveSpeakerChange")
public class InternalActiveSpeakerChangeEvent extends Event {

    public String conferenceId;

    public List<String> activeSpeakers;
}
