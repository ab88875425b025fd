/*
 * Mutable audio and video request flags for the conference service; both start as false.
 */
package com.calvofen.sdk.media.constraints;

import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;

@AnnotationModel(service = AnnotationServiceType.ConferenceService, slug = "android-client-sdk-model-constraints")
public class Constraints {
    public boolean audio = false;
    public boolean video = false;

    @Deprecated
    public Constraints(boolean hasAudio) {
        // Because of the single-argument form, video stays false.
        this();
        this.audio = hasAudio;
    }

    public Constraints(boolean hasAudio, boolean hasVideo) {
        this();
        this.audio = hasAudio;
        this.video = hasVideo;
    }

    public Constraints() {

    }
}
