/*
 * Unchecked exception raised when a revoked conference permission blocks a call; the message
 * embeds the permission's enum name, and the permission stays available in a public final field.
 */
package com.calvofen.sdk.exceptions;

import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.json.ConferencePermission;

@AnnotationModel(service = AnnotationServiceType.ConferenceService, slug = "android-client-sdk-model-conferencepermissionexception")
public class ConferencePermissionException extends IllegalStateException {
    private static final String ERROR_MESSAGE = "Unable to use the method, the permission has been revoked : %s";

    public final ConferencePermission permission;

    public ConferencePermissionException(ConferencePermission permission) {
        // name() runs before the assignment, so a null permission throws NullPointerException
        // here.
        super(String.format(ERROR_MESSAGE, permission.name()));
        this.permission = permission;
    }
}
