package com.calvofen.sdk.json;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.calvofen.sdk.events.websocket.InternalInvitationReceivedEvent;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v1.Conference;
import com.calvofen.sdk.models.v1.ConferenceType;

public class InvitationReceivedEvent extends Event {
    /**
     * The unique id of the conference
     */
    public String conferenceId;

    /**
     * The conference alias
     */
    @JsonProperty("confAlias")
    public String conferenceAlias;

    /**
     * The user identifier
     */
    @JsonProperty("userId")
    public String userId;

    /**
     * The participant identifier
     */
    @JsonProperty("participantId")
    public String participantId;

    /**
     * External id (ID from external system).
     */
    @JsonProperty("externalId")
    public String externalId;

    /**
     * External name (Name/parameter of external system).
     */
    @JsonProperty("externalName")
    public String externalName;

    /**
     * Profile picture URL.
     */
    @JsonProperty("externalAvatarUrl")
    public String externalAvatarUrl;

    /**
     * Description of the participant who sent the invitation.
     */
    public InternalInvitationReceivedEvent.ParticipantInviter inviter;

    /**
     * Conference
     */
    @JsonProperty("conferenceInfo")
    public Conference conference;

    /**
     * Conference token
     */
    @JsonProperty("confToken")
    public String conference_token;

    /**
     * This field is set only from the constructor argument and has no JSON property name.
     */
    public Participant inviterParticipantRepresentation;

    /**
     * Every field is copied from the websocket event, while the inviter Participant is supplied
     * separately by the caller.
     */
    public InvitationReceivedEvent(InternalInvitationReceivedEvent event, Participant inviterRepresentation) {
        this.conferenceId = event.conferenceId;
        this.conferenceAlias = event.conferenceAlias;
        this.userId = event.userId;
        this.participantId = event.participantId;
        this.externalId = event.externalId;
        this.externalName = event.externalName;
        this.externalAvatarUrl = event.externalAvatarUrl;
        this.inviter = event.inviter;
        this.conference = event.conference;
        this.conference_token = event.conference_token;

        this.inviterParticipantRepresentation = inviterRepresentation;
    }

    /**
     * The information of the participant who sent the invitation
     *
     * @return the participant inviter
     */
    public Participant getInviter() {
        return inviterParticipantRepresentation;
    }

    /**
     * The unique id of the conference
     *
     * @return the conference id, or an empty string
     */
    public String id() {
        // An explicit conferenceId wins, then the embedded conference's id, and an empty string is
        // returned last, so the result is never null.
        if (!TextUtils.isEmpty(conferenceId)) {
            return conferenceId;
        } else if (null != this.conference) {
            String id = this.conference.getConferenceId();
            if (null != id)
                return id;
        }

        return "";
    }

    /**
     * The type of the conference
     *
     * @return the type of the conference
     */
    public ConferenceType type() {
        // A missing conference or type defaults to SDK_CONF instead of passing null to fromId.
        if (null == this.conference || null == this.conference.getConferenceType()) {
            return ConferenceType.SDK_CONF;
        }

        return ConferenceType.fromId(conference.getConferenceType());
    }

    @Override
    public String getType() {
        return "InvitationReceivedEvent";
    }
}
