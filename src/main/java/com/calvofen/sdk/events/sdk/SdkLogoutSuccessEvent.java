/*
 * Success counterpart of SdkLogoutErrorEvent, holding a message about the closed session;
 * SuccessEvent gets a fixed empty string rather than a conference id.
 */
package com.calvofen.sdk.events.sdk;

import com.calvofen.sdk.docs.AnnotationEvent;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.events.SuccessEvent;

/**
 * Posted when the session was closed.
 */
@AnnotationEvent(service = AnnotationServiceType.SessionService)
public class SdkLogoutSuccessEvent extends SuccessEvent {

    public String message;

    public SdkLogoutSuccessEvent(String message) {
        super("");
        this.message = message;
    }
}
