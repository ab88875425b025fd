package com.calvofen.sdk.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvofen.sdk.json.ParticipantInfo;

/**
 * A participant of a conference as listed in a server reply.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RestParticipant {

    public String participantId;

    public String externalId;

    public ConferenceParticipantStatus status;

    public ParticipantInfo info;

    /** true while the participant sends its audio to the conference */
    public boolean audioTransmitting;

    public String getExternalId() {
        return externalId;
    }
}
