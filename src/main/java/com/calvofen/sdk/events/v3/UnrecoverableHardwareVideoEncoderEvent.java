package com.calvofen.sdk.events.v3;

import com.calvofen.sdk.docs.AnnotationEvent;
import com.calvofen.sdk.docs.AnnotationServiceType;

/**
 * Posted when the hardware video encoder could not start; the local video is then stopped.
 */
@AnnotationEvent(service = AnnotationServiceType.ConferenceService)
public class UnrecoverableHardwareVideoEncoderEvent {

    public Throwable exception;

    public UnrecoverableHardwareVideoEncoderEvent(Throwable exception) {
        this.exception = exception;
    }
}
