/*
 * Holds mutable conference defaults that are read and written directly as public fields with no
 * checks. The telecom waiting timeout starts at -1, telecomMode and the default flags start false,
 * and the prefix starts null.
 */
package com.calvofen.sdk.services.conference;

import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;

@AnnotationModel(
        service = AnnotationServiceType.ConferenceService,
        slug = "android-client-sdk-model-conferenceconfigurations")
public class ConferenceConfigurations {
    public long TelecomWaitingForParticipantTimeout = -1;
    public boolean isICERestartEnabled;
    public boolean isDefaultOnSpeaker = false;
    public boolean isDefaultVideo = false;
    public boolean isDefaultMute = false;
    public String automaticTelecomModePrefix = null;
    public boolean telecomMode = false;
}
