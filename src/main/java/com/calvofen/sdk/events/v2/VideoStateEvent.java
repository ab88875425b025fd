/*
 * Conference-service event that pairs a conference with its video MediaState; unlike the stream
 * and participant events, it does not extend SuccessEvent.
 */
package com.calvofen.sdk.events.v2;

import com.calvofen.sdk.docs.AnnotationEvent;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.services.media.MediaState;

/**
 * Carries the video MediaState of a conference.
 */
@AnnotationEvent(service = AnnotationServiceType.ConferenceService)
public class VideoStateEvent {

    public Conference conference;

    /**
     * MediaState of the conference.
     */
    public MediaState mediaState;

    /**
     * The no-argument constructor leaves both fields null, so they must be set before use.
     */
    public VideoStateEvent() {
    }

    public VideoStateEvent(Conference conference, MediaState state) {
        this.conference = conference;
        this.mediaState = state;
    }
}
