/*
 * Defines two video forwarding strategy constants. Jackson reads and writes each one as the string
 * in its JsonProperty, not as the constant name.
 */
package com.calvofen.sdk.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;

@AnnotationModel(service = AnnotationServiceType.ConferenceService, slug = "android-client-sdk-model-videoforwardingstrategy")
public enum VideoForwardingStrategy {
    @JsonProperty("lastSpeakerStrategy")
    LAST_SPEAKER,
    @JsonProperty("closestUserStrategy")
    CLOSEST_USER,
}
