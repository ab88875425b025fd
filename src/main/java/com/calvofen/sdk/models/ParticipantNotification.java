/*
 * Carries one participant's id, info and conference status for notifications. Fields are set only
 * through the public constructor and have no setters, so callers read them through the getters;
 * toString formats all three for logging.
 */
package com.calvofen.sdk.models;

import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;

@AnnotationModel(service = AnnotationServiceType.NotificationService,
        slug = "android-client-sdk-model-participantnotification")
public class ParticipantNotification {
    private String id;
    private ParticipantInfo participantInfo;
    private ConferenceParticipantStatus status;

    private ParticipantNotification() {
    }

    public ParticipantNotification(String id, ParticipantInfo participantInfo, ConferenceParticipantStatus status) {
        // Runs the private no-argument constructor first, which leaves every field at its default
        // before the assignments below.
        this();
        this.id = id;
        this.participantInfo = participantInfo;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    /**
     * Named getInfo although the field is participantInfo.
     */
    public ParticipantInfo getInfo() {
        return participantInfo;
    }

    public ConferenceParticipantStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // Labels the output "Participant" and quotes only the id; null fields print as "null".
        return "Participant{" +
                "id='" + id + '\'' +
                ", participantInfo=" + participantInfo +
                ", status=" + status +
                '}';
    }

}
