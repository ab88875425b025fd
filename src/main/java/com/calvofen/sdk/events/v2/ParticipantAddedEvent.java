/*
 * Success event for the conference service that pairs a participant with the conference it was
 * added to; the constructor stores both references exactly as given, with no null checks or
 * copying.
 */
package com.calvofen.sdk.events.v2;

import com.calvofen.sdk.docs.AnnotationEvent;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.events.SuccessEvent;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;

@AnnotationEvent(service = AnnotationServiceType.ConferenceService)
public class ParticipantAddedEvent extends SuccessEvent {

    public Participant participant;
    public Conference conference;

    public ParticipantAddedEvent(Conference conference, Participant participant) {
        this.participant = participant;
        this.conference = conference;
    }
}
