/*
 * Pairs a participant with a set of conference permissions. Both fields are public with no
 * constructor logic, so they stay null until assigned.
 */
package com.calvofen.sdk.models;

import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.json.ConferencePermission;

import java.util.Set;

@AnnotationModel(service = AnnotationServiceType.ConferenceService, slug = "android-client-sdk-model-participantpermissions")
public class ParticipantPermissions {
    public Participant participant;
    public Set<ConferencePermission> permissions;
}
