package com.calvofen.sdk.events.error;

import com.calvofen.sdk.events.ErrorEvent;

/**
 * A participant could not be added to a conference.
 */
public class ParticipantAddedErrorEvent extends ErrorEvent {

    public ParticipantAddedErrorEvent(String conferenceId) {
        super(conferenceId);
    }
}
