/*
 * Lists server operations by name, from creating, joining and leaving a conference to media,
 * recording, invitation, permission and spatialisation requests, with UNDEFINED as a separate
 * value.
 */
package com.calvofen.sdk.models.v2;

import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;

@AnnotationModel(service = AnnotationServiceType.ConferenceService, slug = "android-client-sdk-model-servererrororigin")
public enum ServerErrorOrigin {
    /**
     * UNDEFINED is declared first, so its ordinal is 0. Inserting constants earlier would shift
     * every later ordinal.
     */
    UNDEFINED,
    CREATE,
    JOIN,
    START_VIDEO,
    STOP_VIDEO,
    START_SCREENSHARE,
    STOP_SCREENSHARE,
    SEND,
    DECLINE,
    CONFERENCE_HISTORY,
    CONFERENCE_STATUS,
    INVITE,
    KICK,
    START_RECORDING,
    STOP_RECORDING,
    LEAVE,
    CONVERT_FILE,
    TELEMETRY,

    SIMULCAST,
    SUBSCRIBE,
    UNSUBSCRIBE,
    TOGGLE_AUDIO,
    REPORT_MEDIA,
    START_AUDIO,
    STOP_AUDIO,
    VIDEO_FORWARDING,
    UPDATE_PERMISSIONS,

    SPATIALISATION_UPDATE;
}
