package com.calvofen.sdk.services.conference.information;

import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.VideoForwardingStrategy;
import com.calvofen.sdk.utils.Map;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a conference's video forwarding settings. Any field left null falls back to a default when
 * read, so callers never see null from the getters.
 */
public class VideoForwarding {

    public final static int DEFAULT_VIDEO_FORWARDING_MAX_STREAMS = 4;
    public final static VideoForwardingStrategy DEFAULT_VIDEO_FORWARDING_STRATEGY = VideoForwardingStrategy.LAST_SPEAKER;
    private final CalvofenLogger Logger = new CalvofenLogger(getClass().getSimpleName());
    private VideoForwardingStrategy videoForwardingStrategy;
    private Integer maxVideoForwarding;
    private List<String> videoParticipants;

    public VideoForwardingStrategy getVideoForwardingStrategy() {
        // A null strategy means it was never set, and readers then get LAST_SPEAKER.
        return null == videoForwardingStrategy ? DEFAULT_VIDEO_FORWARDING_STRATEGY : videoForwardingStrategy;
    }

    public void setVideoForwardingStrategy(final VideoForwardingStrategy videoForwardingStrategy) {
        this.videoForwardingStrategy = videoForwardingStrategy;
    }

    public int getMaxVideoForwarding() {
        // A null value means it was never set and reads as 4 streams. JoinPromise rejects values
        // outside 0 to 4 before storing them.
        return null != maxVideoForwarding ? maxVideoForwarding : DEFAULT_VIDEO_FORWARDING_MAX_STREAMS;
    }

    public void setMaxVideoForwarding(final Integer maxVideoForwarding) {
        this.maxVideoForwarding = maxVideoForwarding;
    }

    public List<String> getVideoParticipants() {
        // When nothing is set, each call returns a new empty list, so adding to it stores nothing.
        return null == videoParticipants ? new ArrayList<>() : videoParticipants;
    }

    /**
     * List of participants that are registering for video.
     *
     * @param videoParticipants the ids of the participants that may send video
     */
    public void setVideoParticipants(List<String> videoParticipants) {
        this.videoParticipants = videoParticipants;
    }

    /**
     * This API method lets you determine who in the conference may be sending video.
     * This API can be called even if the user is not yet in the conference.
     *
     * @param participant the participant that you want to check
     * @return true if the participant may be participating, false if the participant is definitely not participating
     */
    public boolean isVideoPossiblyEnabled(final Participant participant) {
        return isVideoPossiblyEnabled(Opt.of(participant.getId()).or(""));
    }

    public boolean isVideoPossiblyEnabled(final String id) {
        // Matches on exact id and skips null entries in the list.
        return Map.find(videoParticipants, videoParticipant -> videoParticipant != null && videoParticipant.equals(id)) != null;
    }
}
