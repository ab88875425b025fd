package com.calvofen.sdk.events.v3;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.json.Event;

import java.util.List;

/**
 * Pushed by the server with the participants whose video is forwarded to the local one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("VideoForwardedChanged")
public class VideoForwardedChangedEvent extends Event {

    public String conferenceId;

    public List<String> videoForwardedId;
}
