/*
 * Base error event tied to a conference id. Each instance builds a logger named after its runtime
 * class. The deprecated type lookup logs a debug warning and returns the subclass's simple name.
 */
package com.calvofen.sdk.events;

import com.calvofen.sdk.logger.CalvofenLogger;

public class ErrorEvent extends BaseEvent {

    private final CalvofenLogger Logger;

    public ErrorEvent(String conferenceId) {
        super(conferenceId);

        Logger = new CalvofenLogger(getClass().getSimpleName());
    }

    @Deprecated
    @Override
    public String getType() {
        Logger.d("getType: warning using getType for deprecated class " + this);
        return getClass().getSimpleName();
    }
}
