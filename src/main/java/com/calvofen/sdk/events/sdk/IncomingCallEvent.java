/*
 * Event carrying the id of the conference that an incoming call refers to.
 */
package com.calvofen.sdk.events.sdk;

import com.calvofen.sdk.docs.AnnotationEvent;
import com.calvofen.sdk.docs.AnnotationServiceType;

@AnnotationEvent(service = AnnotationServiceType.ConferenceService)
public class IncomingCallEvent {
    public String conferenceId;

    public IncomingCallEvent(String conferenceId) {
        this.conferenceId = conferenceId;
    }
}
