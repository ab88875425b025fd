/*
 * Success event for the conference service that ties an updated media stream to its participant
 * and conference; all three references are stored as given.
 */
package com.calvofen.sdk.events.v2;

import com.calvofen.android.media.MediaStream;
import com.calvofen.sdk.docs.AnnotationEvent;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.events.SuccessEvent;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;

@AnnotationEvent(service = AnnotationServiceType.ConferenceService)
public class StreamUpdatedEvent extends SuccessEvent {

    public Participant participant;
    public Conference conference;

    public MediaStream mediaStream;

    /**
     * The argument order is conference, participant, stream, and every field stays public and
     * mutable after construction.
     */
    public StreamUpdatedEvent(Conference conference, Participant participant, MediaStream mediaStream) {
        this.participant = participant;
        this.conference = conference;
        this.mediaStream = mediaStream;
    }
}
