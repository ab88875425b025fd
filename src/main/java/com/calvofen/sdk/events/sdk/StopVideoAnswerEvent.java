/*
 * Deprecated success event carrying a single flag for whether stopping video succeeded.
 */
package com.calvofen.sdk.events.sdk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvofen.sdk.events.SuccessEvent;

@JsonIgnoreProperties(ignoreUnknown = true)
@Deprecated
public class StopVideoAnswerEvent extends SuccessEvent {

    public boolean success;

    public StopVideoAnswerEvent(boolean success) {
        this.success = success;
    }
}
