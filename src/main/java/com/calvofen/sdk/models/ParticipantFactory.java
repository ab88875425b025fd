package com.calvofen.sdk.models;

import com.calvofen.sdk.json.ParticipantInfo;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates participants and keeps one instance per id, so that the session, the conference and the
 * streams all refer to the same participant.
 */
public class ParticipantFactory {
    private final ConcurrentHashMap<String, Participant> participants = new ConcurrentHashMap<>();

    /**
     * Returns the known participant for the id, updated with the given information when it is not
     * null, or a new one. A null id gives a participant that is not kept.
     */
    public Participant createParticipant(String id, ParticipantInfo participantInfo) {
        if (null == id) return createParticipant(participantInfo);

        Participant participant = participants.computeIfAbsent(id, key -> new Participant(key, participantInfo));
        if (null != participantInfo) participant.setInfo(participantInfo);
        return participant;
    }

    /**
     * @return a new participant without id, which is not kept
     */
    public Participant createParticipant(ParticipantInfo participantInfo) {
        return new Participant(null, participantInfo);
    }
}
