package com.calvofen.sdk.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A past conference as listed by the server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryConference {

    public String conferenceId;

    public String conferenceAlias;
}
