package com.calvofen.sdk.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A participant as listed in a conference status reply.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SdkParticipant {

    public String participantId;

    public String externalId;

    public ConferenceParticipantStatus status;
}
