package com.calvofen.sdk.exceptions;

import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;

/**
 * Client Exception when joining a conference that is at maximum capacity.
 */
@AnnotationModel(service = AnnotationServiceType.ConferenceService, slug = "android-client-sdk-model-conferenceatmaxcapacityerror")
public class ConferenceAtMaxCapacityError extends Exception {

    /**
     * This is a checked exception with a fixed message, and it carries no conference detail.
     */
    public ConferenceAtMaxCapacityError() {
        super("Unable to join. Conference is at maximum capacity.");
    }
}
