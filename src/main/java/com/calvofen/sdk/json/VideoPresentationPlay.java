/*
 * Event for the video presentation service, decoded by Jackson, reporting playback of the
 * presented video at a timestamp; unknown fields are ignored, and the JSON field userId fills
 * participantId.
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.docs.AnnotationEvent;
import com.calvofen.sdk.docs.AnnotationServiceType;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("VideoPresentationPlay")
@AnnotationEvent(service = AnnotationServiceType.VideoPresentationService)
public class VideoPresentationPlay extends Event {

    @Override
    public String getType() {
        return "VideoPresentationPlay";
    }

    public String conferenceId;
    public String key;
    public long timestamp;

    @JsonProperty("userId")
    public String participantId;
}
