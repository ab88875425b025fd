package com.calvofen.sdk.events.websocket;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.json.Event;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.models.v1.Conference;

/**
 * Pushed by the server when the local participant is invited to a conference.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("InvitationReceived")
public class InternalInvitationReceivedEvent extends Event {

    public String conferenceId;

    @JsonProperty("confAlias")
    public String conferenceAlias;

    public String userId;

    public String participantId;

    public String externalId;

    public String externalName;

    public String externalAvatarUrl;

    public ParticipantInviter inviter;

    @JsonProperty("conferenceInfo")
    public Conference conference;

    @JsonProperty("confToken")
    public String conference_token;

    /**
     * @return the id of the participant who invited, null when the inviter is unknown
     */
    @JsonIgnore
    public String getInviterId() {
        return null != inviter ? inviter.userId : null;
    }

    /**
     * @return the identity of the inviter, null when the inviter is unknown
     */
    @JsonIgnore
    public ParticipantInfo getInviterParticipantInfo() {
        if (null == inviter) return null;
        return new ParticipantInfo(inviter.externalName, inviter.externalId, inviter.externalAvatarUrl);
    }

    /**
     * The participant who sent the invitation.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ParticipantInviter {

        public String userId;

        public String externalId;

        public String externalName;

        public String externalAvatarUrl;
    }
}
