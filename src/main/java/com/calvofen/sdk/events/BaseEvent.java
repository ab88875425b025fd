package com.calvofen.sdk.events;

/**
 * Base of the success and error events, tied to the conference they concern when there is one.
 */
public class BaseEvent {

    public String conferenceId;

    public BaseEvent() {
    }

    public BaseEvent(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public String getType() {
        return getClass().getSimpleName();
    }
}
