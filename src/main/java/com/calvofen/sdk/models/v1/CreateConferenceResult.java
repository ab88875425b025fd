/*
 * Holds the fields of a conference creation result. When it is read with Jackson, JSON properties
 * that have no matching field are ignored instead of causing an error.
 */
package com.calvofen.sdk.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;

/**
 * Class for managing the conference result from the server
 */
@AnnotationModel(service = AnnotationServiceType.ConferenceService, slug = "android-client-sdk-model-createconferenceresult")
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateConferenceResult {

    public String conferenceAlias;

    public String conferenceId;

    public String ownerToken;

    public boolean isNew;
}
