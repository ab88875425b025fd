package com.calvofen.sdk.models.v2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;

/**
 * The error body of a failed server request; an empty one when the body could not be read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@AnnotationModel(service = AnnotationServiceType.ConferenceService, slug = "android-client-sdk-model-servererrormessage")
public class ServerErrorMessage {

    public String error_code;

    public String error_reason;

    public String error_description;
}
