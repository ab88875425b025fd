/*
 * Event for the video presentation service, decoded by Jackson, that ends a video presentation;
 * unlike the other video presentation events, it has no timestamp field, and the JSON field userId
 * fills participantId.
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.docs.AnnotationEvent;
import com.calvofen.sdk.docs.AnnotationServiceType;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("VideoPresentationStopped")
@AnnotationEvent(service = AnnotationServiceType.VideoPresentationService)
public class VideoPresentationStopped extends Event {

    @Override
    public String getType() {
        return "VideoPresentationStopped";
    }

    @JsonProperty("userId")
    public String participantId;

    public String conferenceId;
    public String key;
}
