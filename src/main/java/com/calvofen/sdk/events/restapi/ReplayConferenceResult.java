package com.calvofen.sdk.events.restapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The server's answer to a replay request; the replay may get a conference id of its own.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReplayConferenceResult {

    public String conferenceId;

    public String conferenceAlias;

    public boolean isProtected;

    public String ownerToken;
}
