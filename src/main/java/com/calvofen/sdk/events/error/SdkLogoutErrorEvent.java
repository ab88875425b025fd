/*
 * Holds the text of a failed logout in a public field; its only constructor passes ErrorEvent a
 * fixed empty string instead of a conference id.
 */
package com.calvofen.sdk.events.error;

import com.calvofen.sdk.docs.AnnotationEvent;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.events.ErrorEvent;

/**
 * Posted when the session could not be closed.
 */
@AnnotationEvent(service = AnnotationServiceType.SessionService)
public class SdkLogoutErrorEvent extends ErrorEvent {

    public String message;

    public SdkLogoutErrorEvent(String message) {
        super("");
        this.message = message;
    }
}
