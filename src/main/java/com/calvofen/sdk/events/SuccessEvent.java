/*
 * Base for successful results, with or without a conference id. Its type lookup never yields a
 * real type: it logs a debug line and returns a fixed placeholder unless a subclass overrides it.
 */
package com.calvofen.sdk.events;

import com.calvofen.sdk.logger.CalvofenLogger;

public class SuccessEvent extends BaseEvent {

    private final CalvofenLogger Logger;

    public SuccessEvent() {
        Logger = new CalvofenLogger(getClass().getSimpleName());
    }

    public SuccessEvent(String conferenceId) {
        super(conferenceId);
        Logger = new CalvofenLogger(getClass().getSimpleName());
    }

    @Override
    public String getType() {
        Logger.d("getType: INVALID CALL FOR " + getClass().getSimpleName());
        return "INVALID TYPE";
    }
}
