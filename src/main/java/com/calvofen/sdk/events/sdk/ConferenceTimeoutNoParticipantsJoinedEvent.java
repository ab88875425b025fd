/*
 * Event carrying the timeout value reached when a conference saw no participant join.
 */
package com.calvofen.sdk.events.sdk;

import com.calvofen.sdk.docs.AnnotationEvent;
import com.calvofen.sdk.docs.AnnotationServiceType;

@AnnotationEvent(service = AnnotationServiceType.ConferenceService)
public class ConferenceTimeoutNoParticipantsJoinedEvent {
    public long timeout;

    public ConferenceTimeoutNoParticipantsJoinedEvent(long timeout) {
        this.timeout = timeout;
    }
}
