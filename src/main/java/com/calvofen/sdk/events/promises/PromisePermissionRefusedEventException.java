/*
 * Throwable with no message that exposes a PermissionRefusedEvent. The no-argument constructor
 * leaves the event null, and the other one chains to it before storing the event.
 */
package com.calvofen.sdk.events.promises;

import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.events.error.PermissionRefusedEvent;

@AnnotationModel(service = AnnotationServiceType.ConferenceService, slug = "android-client-sdk-model-promisepermissionrefusedeventexception")
public class PromisePermissionRefusedEventException extends Throwable {

    public PermissionRefusedEvent event;

    public PromisePermissionRefusedEventException() {
        super();
    }

    public PromisePermissionRefusedEventException(PermissionRefusedEvent event) {
        this();
        this.event = event;
    }
}
