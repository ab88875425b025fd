/*
 * Event for the file presentation service, decoded by Jackson, that reports a conference's
 * presented file, position and user; unknown JSON fields are ignored, and getType returns the same
 * name as the type annotation.
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.docs.AnnotationEvent;
import com.calvofen.sdk.docs.AnnotationServiceType;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("FilePresentationUpdated")
@AnnotationEvent(service = AnnotationServiceType.FilePresentationService)
public class FilePresentationUpdated extends Event {

    @Override
    public String getType() {
        return "FilePresentationUpdated";
    }

    public String conferenceId;
    public String fileId;
    public int position;

    public String userId;
}
