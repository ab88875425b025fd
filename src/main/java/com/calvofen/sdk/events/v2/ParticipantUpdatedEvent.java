/*
 * Success event for the conference service carrying an updated participant and its conference; the
 * constructor takes the conference first and stores the updated argument in the participant field.
 */
package com.calvofen.sdk.events.v2;

import com.calvofen.sdk.docs.AnnotationEvent;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.events.SuccessEvent;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;

@AnnotationEvent(service = AnnotationServiceType.ConferenceService)
public class ParticipantUpdatedEvent extends SuccessEvent {

    public Participant participant;
    public Conference conference;

    public ParticipantUpdatedEvent(Conference conference, Participant updated) {
        this.participant = updated;
        this.conference = conference;
    }
}
