/*
 * Checked exception with a message, thrown by the spatial placement classes when a released
 * placement is used or a method does not apply to that placement type.
 */
package com.calvofen.android.media.errors;

import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;

/**
 * Exception raised by spatial audio placements
 */
@AnnotationModel(
        service = AnnotationServiceType.ConferenceService,
        slug = "android-client-sdk-model-spatialaudioexception"
)
public class SpatialAudioException extends Exception {
    public SpatialAudioException(String message) {
        super(message);
    }
}
