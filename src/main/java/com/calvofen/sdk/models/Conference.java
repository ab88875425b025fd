/*
 * Holds a conference's id, alias, Dolby Voice flag and its participant and mixer lists, and reads
 * its state from the ConferenceInformation it was built with. Server lists enter through
 * updateRestParticipants, which takes each entry's shared instance from the factory, sets its
 * status and merges it through updateParticipant. updateParticipant replaces by id rather than
 * appending a second entry. The setters return this so they can be chained, and cleanConference
 * empties the streams of the listed participants.
 */
package com.calvofen.sdk.models;

import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.models.v1.RestParticipant;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A conference: its id, alias, participants and mixers. Its state is the one of the owning
 * ConferenceInformation.
 */
@AnnotationModel(service = AnnotationServiceType.ConferenceService, slug = "android-client-sdk-model-conference")
public class Conference {
    private final ConferenceInformation information;
    /**
     * Copy-on-write lets callers iterate while entries are replaced or added; getParticipants
     * hands out this list itself, so changes made through it land here.
     */
    private final CopyOnWriteArrayList<Participant> participants = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Participant> mixers = new CopyOnWriteArrayList<>();
    private String id;
    private String alias;
    private boolean dolbyVoice;

    public Conference(ConferenceInformation information) {
        this.information = information;
    }

    public String getId() {
        return id;
    }

    public String getAlias() {
        return alias;
    }

    public Conference setConferenceId(String id) {
        this.id = id;
        return this;
    }

    public Conference setConferenceAlias(String alias) {
        this.alias = alias;
        return this;
    }

    /**
     * No state is stored here: each call asks the ConferenceInformation, so the result follows its
     * changes.
     */
    public ConferenceStatus getState() {
        return information.getConferenceState();
    }

    public boolean isDolbyVoice() {
        return dolbyVoice;
    }

    public Conference setDolbyVoice(boolean dolbyVoice) {
        this.dolbyVoice = dolbyVoice;
        return this;
    }

    public CopyOnWriteArrayList<Participant> getParticipants() {
        return participants;
    }

    public CopyOnWriteArrayList<Participant> getMixers() {
        return mixers;
    }

    /**
     * Adds the participant, or replaces the one with the same id. A null participant is ignored.
     */
    public void updateParticipant(Participant participant) {
        if (null == participant) return;
        String participantId = participant.getId();
        for (int i = 0; i < participants.size(); i++) {
            Participant existing = participants.get(i);
            // The same instance is already listed, so there is nothing to replace; since the
            // factory keeps one instance per non-null id, a repeated update of a known participant
            // usually stops here.
            if (existing == participant) return;
            // A participant without id never matches and is always appended; one with an id takes
            // the slot of the listed entry, e.g. a new object for "p1" replaces the old "p1" at
            // its index.
            if (null != participantId && participantId.equals(existing.getId())) {
                participants.set(i, participant);
                return;
            }
        }
        participants.add(participant);
    }

    /**
     * Turns each listed participant into the factory's participant, with the listed status.
     */
    public void updateRestParticipants(List<RestParticipant> restParticipants, ParticipantFactory participantFactory) {
        for (RestParticipant restParticipant : restParticipants) {
            // The factory returns the kept instance for this id and refreshes its info when the
            // listed info is not null, so the status set next lands on the participant the rest of
            // the SDK shares.
            Participant participant = participantFactory.createParticipant(restParticipant.participantId, restParticipant.info);
            participant.setStatus(restParticipant.status);
            updateParticipant(participant);
        }
    }

    /**
     * Drops the media streams of every participant once the conference is left.
     */
    public void cleanConference() {
        // Only the streams are removed; the participants themselves stay in the list.
        for (Participant participant : participants) {
            participant.streamsHandler().removeAllStreams();
        }
    }
}
