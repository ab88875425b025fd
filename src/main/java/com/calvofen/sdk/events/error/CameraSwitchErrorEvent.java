/*
 * Carries the message of a failed camera switch; the constructor hands ErrorEvent a fixed empty
 * string, so callers never supply a conference id.
 */
package com.calvofen.sdk.events.error;

import com.calvofen.sdk.docs.AnnotationEvent;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.events.ErrorEvent;

/**
 * Posted when switching the camera failed.
 */
@AnnotationEvent(service = AnnotationServiceType.MediaDeviceService)
public class CameraSwitchErrorEvent extends ErrorEvent {

    public String message;

    public CameraSwitchErrorEvent(String message) {
        super("");
        this.message = message;
    }
}
