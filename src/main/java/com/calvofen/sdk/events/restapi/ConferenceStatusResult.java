/*
 * Deprecated conference status result holding liveness, ids, alias, type, participants and a start
 * timestamp in public fields.
 */
package com.calvofen.sdk.events.restapi;

import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.events.BaseEvent;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v1.SdkParticipant;

import java.util.ArrayList;
import java.util.List;

@Deprecated
@AnnotationModel(service = AnnotationServiceType.ConferenceService, slug = "android-client-sdk-model-conferencestatusresult")
public class ConferenceStatusResult extends BaseEvent {

    public boolean isLive;

    public String conferenceId;

    public String conferenceAlias;

    public String type;

    public List<SdkParticipant> participants;

    public long startTimestamp;

    /**
     * Ignores the participants field and returns a new empty list on every call.
     */
    public List<Participant> getConferenceUsers() {
        return new ArrayList<>();
    }

    @Override
    public String getType() {
        // A null type is reported as an empty string.
        return type == null ? "" : type;
    }
}
