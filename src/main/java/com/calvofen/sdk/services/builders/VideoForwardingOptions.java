/*
 * Groups an optional video-forwarding limit, strategy and participant list. The nested Builder
 * fills one instance, and any value not set stays null.
 */
package com.calvofen.sdk.services.builders;

import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.models.VideoForwardingStrategy;

import java.util.List;

@AnnotationModel(service = AnnotationServiceType.ConferenceService, slug = "android-client-sdk-model-videoforwardingoptions")
public class VideoForwardingOptions {
    /**
     * Null here means no limit was set, unlike a limit of 0.
     */
    private Integer max = null;
    private VideoForwardingStrategy strategy = null;
    private List<String> participants = null;

    private VideoForwardingOptions() {
    }

    public Integer getMaxVideoForwarding() {
        return max;
    }

    public VideoForwardingStrategy getVideoForwardingStrategy() {
        return strategy;
    }

    public List<String> getParticipants() {
        return participants;
    }

    @AnnotationModel(service = AnnotationServiceType.ConferenceService, slug = "android-client-sdk-model-videoforwardingoptionsbuilder")
    public static final class Builder {
        private VideoForwardingOptions options;

        public Builder() {
            options = new VideoForwardingOptions();
        }

        public Builder setMaxVideoForwarding(int max) {
            // The int is boxed, so once this is called the getter never returns null.
            options.max = max;
            return this;
        }

        public Builder setVideoForwardingStrategy(VideoForwardingStrategy strategy) {
            options.strategy = strategy;
            return this;
        }

        public Builder setParticipants(List<String> participants) {
            // The list reference is stored as given, so changes the caller makes to it later show
            // through.
            options.participants = participants;
            return this;
        }

        /**
         * Returns the same instance each time.
         */
        public VideoForwardingOptions build() {
            return options;
        }
    }
}
