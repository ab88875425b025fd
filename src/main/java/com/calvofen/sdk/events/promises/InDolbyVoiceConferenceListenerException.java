package com.calvofen.sdk.events.promises;

import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;

/**
 * A listener of a Dolby Voice conference cannot start the audio of a remote participant.
 */
@AnnotationModel(service = AnnotationServiceType.ConferenceService, slug = "android-client-sdk-model-indolbyvoiceconferencelistenerexception")
public class InDolbyVoiceConferenceListenerException extends Exception {

    public InDolbyVoiceConferenceListenerException() {
        super("A listener of a Dolby Voice conference cannot start remote audio");
    }
}
