package com.calvofen.sdk.services.conference;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.json.Event;
import com.calvofen.sdk.json.MediaResponse;
import com.calvofen.sdk.models.v1.RestParticipant;

import java.util.List;

/**
 * Pushed by the server when participants of a conference joined, changed or left: their new
 * status, and the new offer to answer when the streams sent to the local participant changed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("ParticipantsChanged")
public class ParticipantsChangedPush extends Event {

    public String conferenceId;

    public List<RestParticipant> participants;

    public MediaResponse offer;
}
