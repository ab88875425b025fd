package com.calvofen.sdk.events.v3;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvofen.sdk.docs.AnnotationEvent;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.utils.Map;
import com.calvofen.sdk.utils.Opt;

import java.util.List;

/**
 * This event is fired when active users list updated
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@AnnotationEvent(service = AnnotationServiceType.ConferenceService)
public class ActiveSpeakerChangeEvent {

    /**
     * The conference
     */
    public Conference conference;

    /**
     * The conference identifier
     * use the conference's id instead
     */
    @Deprecated
    public String conferenceId;

    /**
     * The array of participant currently active.
     */
    public List<Participant> activeParticipants;

    /**
     * The array of participant currently active.
     * use activeParticipants instead
     */
    @Deprecated
    public List<String> activeSpeakers;

    /**
     * The array of unknown participant currently active.
     */
    public List<String> unknownActiveSpeakers;

    public ActiveSpeakerChangeEvent(Conference conference,  List<Participant> activeParticipants, List<String> unknownActiveParticipants) {
        this.conference = conference;
        // A null conference or a null id yields an empty conferenceId rather than null.
        this.conferenceId = Opt.of(conference).then(Conference::getId).or("");

        this.activeParticipants = activeParticipants;
        // Each participant maps to its id, or to an empty string when the participant or its id is
        // null.
        this.activeSpeakers = Map.map(activeParticipants,
                participant -> Opt.of(participant).then(Participant::getId).or(""));

        this.unknownActiveSpeakers = unknownActiveParticipants;
    }
}
