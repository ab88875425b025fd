package com.calvofen.sdk.services.conference.information;

import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;

@AnnotationModel(
        service = AnnotationServiceType.ConferenceService,
        slug = "android-client-sdk-model-localconferencetype")
public enum LocalConferenceType {
    /**
     * initial state
     */
    NONE,
    /** represent a live conference */
    CONFERENCE,
    /** represent a replay */
    REPLAY,
    /** represent a demo */
    DEMO
}
