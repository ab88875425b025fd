package com.calvofen.sdk.events.error;

import com.calvofen.sdk.events.ErrorEvent;

/**
 * An action in a conference was refused for lack of permission.
 */
public class PermissionRefusedEvent extends ErrorEvent {

    public PermissionRefusedEvent(String conferenceId) {
        super(conferenceId);
    }
}
