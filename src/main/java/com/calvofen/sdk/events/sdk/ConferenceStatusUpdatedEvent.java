/*
 * Event reporting a conference status change. It carries the conference, its alias, the new status
 * and an optional error. Callers with only an alias use the last constructor, which leaves
 * conference null.
 */
package com.calvofen.sdk.events.sdk;

import com.calvofen.sdk.docs.AnnotationEvent;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;

@AnnotationEvent(service = AnnotationServiceType.ConferenceService)
public class ConferenceStatusUpdatedEvent {
    public Conference conference;
    /**
     * Only the no-argument constructor leaves this UNINITIALIZED default in place.
     */
    public ConferenceStatus state = ConferenceStatus.UNINITIALIZED;
    public String conferenceAlias;
    public Throwable error;

    public ConferenceStatusUpdatedEvent() {

    }

    public ConferenceStatusUpdatedEvent(Conference conference, ConferenceStatus state) {
        this.conference = conference;
        // The conference must not be null; its alias is read once here and stored.
        this.conferenceAlias = conference.getAlias();
        this.state = state;
    }

    public ConferenceStatusUpdatedEvent(Conference conference, ConferenceStatus state, Throwable e) {
        this.conference = conference;
        this.conferenceAlias = conference.getAlias();
        this.state = state;
        this.error = e;
    }

    /**
     * Here conference and error both stay null, so readers must not assume a Conference is
     * present.
     */
    public ConferenceStatusUpdatedEvent(String conferenceAlias, ConferenceStatus state) {
        this.conferenceAlias = conferenceAlias;
        this.state = state;
    }
}
