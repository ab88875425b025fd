package com.calvofen.sdk.services.builders;

import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.json.internal.ParamsHolder;
import com.calvofen.sdk.media.constraints.Constraints;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.VideoForwardingStrategy;
import com.calvofen.sdk.services.conference.information.ConferenceParticipantType;
import com.calvofen.sdk.services.conference.information.VideoForwarding;

/**
 * Instances come only from Builder. maxVideoForwarding stays null until it is set, and
 * paramsHolder starts as null.
 */
@AnnotationModel(service = AnnotationServiceType.ConferenceService, slug = "android-client-sdk-model-conferencejoinoptions")
public class ConferenceJoinOptions {
    private Constraints constraints;
    private boolean spatialAudio;
    private String conferenceId;
    private VideoForwardingStrategy videoForwardingStrategy = VideoForwarding.DEFAULT_VIDEO_FORWARDING_STRATEGY;
    private Integer maxVideoForwarding = null;
    private ParamsHolder paramsHolder;
    private ConferenceParticipantType conferenceParticipantType;
    private String accessToken;

    private ConferenceJoinOptions() {
    }

    /**
     * @return the constraints to be used when joining the conference. When none were set, default constraints are
     * created, with audio enabled unless the participant is a listener.
     */
    public Constraints getConstraints() {
        // Defaults are created once and cached. The participant type at the first call decides
        // audio, and later type changes do not alter them. Setting constraints to null brings the
        // defaults back.
        if (constraints == null) {
            constraints = new Constraints();
            // Audio is off only for LISTENER. A null participant type leaves audio on.
            constraints.audio = !ConferenceParticipantType.LISTENER.equals(conferenceParticipantType);
        }
        return constraints;
    }

    /**
     * @return current conference's id
     */
    public String getConferenceId() {
        return conferenceId;
    }

    /**
     * @return video forwarding strategy
     */
    public VideoForwardingStrategy getVideoForwardingStrategy() {
        return videoForwardingStrategy;
    }

    /**
     * @return maximum of videos at any time
     */
    public Integer getMaxVideoForwarding() {
        return maxVideoForwarding;
    }

    /**
     * @return params holder
     */
    public ParamsHolder getParamsHolder() {
        return paramsHolder;
    }

    /**
     * @return conference participant type
     */
    public ConferenceParticipantType getConferenceParticipantType() {
        return conferenceParticipantType;
    }

    /**
     * @return a temporary accessToken will be used on this conference join
     */
    public String getAccessToken() {
        return accessToken;
    }

    public boolean isSpatialAudio() {
        return spatialAudio;
    }

    @AnnotationModel(service = AnnotationServiceType.ConferenceService, slug = "android-client-sdk-model-conferencejoinoptionsbuilder")
    public static class Builder {
        private ConferenceJoinOptions conferenceJoinOptions;

        /**
         * @param conference the conference model to be joined
         */
        public Builder(Conference conference) {
            this();
            // conference must be non-null. Its id is copied now, so later changes to the model are
            // not seen.
            conferenceJoinOptions.conferenceId = conference.getId();
        }

        private Builder() {
            conferenceJoinOptions = new ConferenceJoinOptions();
        }

        @Deprecated
        public Builder(String conferenceId) {
            // The id is stored as given, with no null check.
            this();
            conferenceJoinOptions.conferenceId = conferenceId;
        }

        public Builder setConstraints(Constraints constraints) {
            conferenceJoinOptions.constraints = constraints;
            return this;
        }

        @Deprecated
        public Builder setParamsHolder(ParamsHolder paramsHolder) {
            conferenceJoinOptions.paramsHolder = paramsHolder;
            return this;
        }

        /**
         * @param type of participant to be used {@link ConferenceParticipantType}
         * @return the builder
         */
        public Builder setConferenceParticipantType(ConferenceParticipantType type) {
            conferenceJoinOptions.conferenceParticipantType = type;
            return this;
        }

        /**
         * @param videoForwardingStrategy video forwarding strategy
         * @return the builder
         */
        public Builder setVideoForwardingStrategy(VideoForwardingStrategy videoForwardingStrategy) {
            conferenceJoinOptions.videoForwardingStrategy = videoForwardingStrategy;
            return this;
        }

        /**
         * @param maxVideoStreams maximum of videos at any time
         * @return builder
         */
        public Builder setMaxVideoForwarding(int maxVideoStreams) {
            // Once set, the value is boxed and can never return to null.
            conferenceJoinOptions.maxVideoForwarding = maxVideoStreams;
            return this;
        }

        /**
         * @param accessToken a temporary accessToken will be used on this conference join
         * @return builder
         */
        public Builder setConferenceAccessToken(String accessToken) {
            conferenceJoinOptions.accessToken = accessToken;
            return this;
        }

        public Builder setSpatialAudio(boolean spatialAudio) {
            conferenceJoinOptions.spatialAudio = spatialAudio;
            return this;
        }

        /**
         * Returns the same instance on every call. The builder keeps mutating it after build().
         */
        public ConferenceJoinOptions build() {
            return conferenceJoinOptions;
        }
    }
}
