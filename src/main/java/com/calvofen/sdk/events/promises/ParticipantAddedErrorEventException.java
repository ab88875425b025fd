/*
 * Throwable with no message that exposes a ParticipantAddedErrorEvent in a public field. Only the
 * constructor taking the event is callable outside the class.
 */
package com.calvofen.sdk.events.promises;

import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.events.error.ParticipantAddedErrorEvent;

@AnnotationModel(service = AnnotationServiceType.ConferenceService, slug = "android-client-sdk-model-participantaddederroreventexception")
public class ParticipantAddedErrorEventException extends Throwable {

    public ParticipantAddedErrorEvent event;

    private ParticipantAddedErrorEventException() {
        super();
    }

    public ParticipantAddedErrorEventException(ParticipantAddedErrorEvent event) {
        super();
        this.event = event;
    }
}
