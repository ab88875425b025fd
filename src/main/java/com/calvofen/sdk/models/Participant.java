package com.calvofen.sdk.models;

import com.calvofen.android.media.MediaStream;
import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;
import com.calvofen.sdk.models.v2.ParticipantMediaStreamHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A participant of a conference: its id, its information, its status and its media streams.
 * Instances come from the ParticipantFactory, which keeps one instance per id.
 */
@AnnotationModel(service = AnnotationServiceType.ConferenceService, slug = "android-client-sdk-model-participant")
public class Participant {
    private final String id;
    private ParticipantInfo participantInfo;
    private ConferenceParticipantStatus status;
    private final CopyOnWriteArrayList<MediaStream> streams = new CopyOnWriteArrayList<>();
    private final ParticipantMediaStreamHandler streamsHandler = new ParticipantMediaStreamHandler(this);

    Participant(String id, ParticipantInfo participantInfo) {
        this.id = id;
        this.participantInfo = participantInfo;
    }

    /**
     * @return the participant id, null for a participant not yet known by the server
     */
    public String getId() {
        return id;
    }

    public ParticipantInfo getInfo() {
        return participantInfo;
    }

    void setInfo(ParticipantInfo participantInfo) {
        this.participantInfo = participantInfo;
    }

    void setStatus(ConferenceParticipantStatus status) {
        this.status = status;
    }

    /**
     * @return true when the participant is on air in the conference, so that its media flows locally
     */
    public boolean isLocallyActive() {
        return ConferenceParticipantStatus.ON_AIR.equals(status);
    }

    /**
     * @return the participant's own mutable list of streams
     */
    public List<MediaStream> streams() {
        return streams;
    }

    public ParticipantMediaStreamHandler streamsHandler() {
        return streamsHandler;
    }
}
