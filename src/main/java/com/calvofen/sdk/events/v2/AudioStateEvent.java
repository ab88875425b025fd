/*
 * Pairs a conference with its audio MediaState so one object carries both; it extends nothing, and
 * the constructor stores both references as given without checking for null.
 */
package com.calvofen.sdk.events.v2;

import com.calvofen.sdk.docs.AnnotationEvent;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.services.media.MediaState;

/**
 * Carries the audio MediaState of a conference.
 */
@AnnotationEvent(service = AnnotationServiceType.ConferenceService)
public class AudioStateEvent {

    public Conference conference;

    /**
     * MediaState of the conference.
     */
    public MediaState mediaState;

    public AudioStateEvent(Conference conference, MediaState state) {
        this.conference = conference;
        this.mediaState = state;
    }
}
