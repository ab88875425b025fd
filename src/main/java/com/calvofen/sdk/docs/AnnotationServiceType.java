/*
 * Lists the service categories that the documentation annotations accept as their service value,
 * including one entry for the SDK as a whole.
 */
package com.calvofen.sdk.docs;

public enum AnnotationServiceType {
    AudioService,
    CommandService,
    ConferenceService,
    FilePresentationService,
    MediaDeviceService,
    NotificationService,
    RecordingService,
    ScreenShareService,
    SessionService,
    VideoPresentationService,
    CalvofenSDK;
}
