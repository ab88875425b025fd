/*
 * Holds a participant's information together with the set of conference permissions granted for an
 * invitation, exposed through getters and setters; unknown JSON fields are ignored when it is
 * read.
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;

import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
@AnnotationModel(service = AnnotationServiceType.ConferenceService, slug = "android-client-sdk-model-participantinvited")
public class ParticipantInvited {
    /**
     * Participant information
     */
    private ParticipantInfo participant;
    /**
     * The constructor does not set this field, so it stays null until setPermissions is called.
     */
    private Set<ConferencePermission> permissions;

    public ParticipantInvited(ParticipantInfo participant) {
        this.participant = participant;
    }

    /**
     * Returns the associated {@link ParticipantInfo}
     *
     * @return the participant info
     */
    public ParticipantInfo getParticipant() {
        return participant;
    }

    /**
     * Change the associated ParticipantInfo
     *
     * @param info the participant info
     */
    public void setParticipant(ParticipantInfo info) {
        this.participant = info;
    }

    public Set<ConferencePermission> getPermissions() {
        return permissions;
    }

    /**
     * Stores the caller's set reference directly, so later changes to that set show through
     * getPermissions.
     */
    public void setPermissions(Set<ConferencePermission> permissions) {
        this.permissions = permissions;
    }
}
