package com.calvofen.sdk.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Conference description sent by the server, for instance within an invitation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Conference {

    public String conferenceId;

    public String conferenceType;

    public String getConferenceId() {
        return conferenceId;
    }

    public String getConferenceType() {
        return conferenceType;
    }
}
