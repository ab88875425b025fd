/*
 * Holds a single demo setting, whether spatial audio is on. The constructor is private, so
 * instances come only from the nested Builder.
 */
package com.calvofen.sdk.models;

import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;

@AnnotationModel(
        service = AnnotationServiceType.ConferenceService,
        slug = "android-client-sdk-model-demooptions")
public class DemoOptions {
    /**
     * Stays false unless the builder sets it.
     */
    private boolean spatialAudio;

    private DemoOptions() {
    }

    public boolean isSpatialAudio() {
        return spatialAudio;
    }

    @AnnotationModel(
            service = AnnotationServiceType.ConferenceService,
            slug = "android-client-sdk-model-demooptionsbuilder")
    public static class Builder {
        private final DemoOptions options;

        public Builder() {
            options = new DemoOptions();
        }

        public Builder setSpatialAudio(boolean spatialAudio) {
            options.spatialAudio = spatialAudio;
            return this;
        }

        /**
         * Returns the same instance the builder has been filling, not a copy, so calling
         * setSpatialAudio after build also changes the object already returned.
         */
        public DemoOptions build() {
            return this.options;
        }
    }
}
