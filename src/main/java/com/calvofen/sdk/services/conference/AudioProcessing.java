/*
 * Two audio processing modes, VOICE and ENVIRONMENT, published as a documented conference service
 * model.
 */
package com.calvofen.sdk.services.conference;

import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;

@AnnotationModel(
        service = AnnotationServiceType.ConferenceService,
        slug = "android-client-sdk-model-audioprocessing")
public enum AudioProcessing {
    VOICE,
    ENVIRONMENT,
}
