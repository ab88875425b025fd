package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;

/**
 * The identity that a participant shows to the others: a name, an id from the application's own
 * system and an avatar.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@AnnotationModel(service = AnnotationServiceType.SessionService, slug = "android-client-sdk-model-participantinfo")
public class ParticipantInfo {

    public String name;

    public String externalId;

    public String avatarUrl;

    public ParticipantInfo() {
    }

    public ParticipantInfo(String name, String externalId, String avatarUrl) {
        this.name = name;
        this.externalId = externalId;
        this.avatarUrl = avatarUrl;
    }

    public String getName() {
        return name;
    }

    public String getExternalId() {
        return externalId;
    }
}
