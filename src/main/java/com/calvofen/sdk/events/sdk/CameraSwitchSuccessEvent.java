package com.calvofen.sdk.events.sdk;

import com.calvofen.sdk.docs.AnnotationEvent;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.events.SuccessEvent;

/**
 * Posted when the camera was switched, telling whether the front camera is now used.
 */
@AnnotationEvent(service = AnnotationServiceType.MediaDeviceService)
public class CameraSwitchSuccessEvent extends SuccessEvent {

    public boolean isFront;

    public CameraSwitchSuccessEvent(boolean isFront) {
        super("");
        this.isFront = isFront;
    }
}
