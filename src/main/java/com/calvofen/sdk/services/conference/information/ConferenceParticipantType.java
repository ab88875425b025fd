/*
 * The local user's role in a conference. ConferenceInformation starts at NORMAL and answers
 * isListener and isBroadcaster from this role.
 */
package com.calvofen.sdk.services.conference.information;

import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;

@AnnotationModel(
        service = AnnotationServiceType.ConferenceService,
        slug = "android-client-sdk-model-conferenceparticipanttype")
public enum ConferenceParticipantType {
    NORMAL,
    LISTENER,
    BROADCASTER
}
