package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Pushed by the server with the statistics of a conference.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("ConferenceStats")
public class ConferenceStats extends Event {

    public String conference_id;

    public String getConference_id() {
        return conference_id;
    }
}
