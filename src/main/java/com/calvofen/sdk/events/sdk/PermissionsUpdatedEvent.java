/*
 * Event holding the conference permissions after an update.
 */
package com.calvofen.sdk.events.sdk;

import com.calvofen.sdk.docs.AnnotationEvent;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.json.ConferencePermission;

import java.util.HashSet;
import java.util.Set;

@AnnotationEvent(service = AnnotationServiceType.ConferenceService)
public class PermissionsUpdatedEvent {
    public Set<ConferencePermission> permissions;

    public PermissionsUpdatedEvent(Set<ConferencePermission> set) {
        // Copies into a new HashSet, so later changes to the caller's set are not seen; a null set
        // throws.
        this.permissions = new HashSet<>();
        this.permissions.addAll(set);
    }
}
