/*
 * Success result holding the participants that were invited. It uses the no-id SuccessEvent
 * constructor and keeps the inherited placeholder type.
 */
package com.calvofen.sdk.events.sdk;

import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.events.SuccessEvent;
import com.calvofen.sdk.models.Participant;

@AnnotationModel(service = AnnotationServiceType.ConferenceService, slug = "android-client-sdk-model-conferenceparticipantsinvitedresult")
public class ConferenceParticipantsInvitedResult extends SuccessEvent {
    public Iterable<Participant> conferenceParticipants;

    public ConferenceParticipantsInvitedResult(Iterable<Participant> conferenceParticipants) {
        this.conferenceParticipants = conferenceParticipants;
    }
}
