/*
 * Static helpers that build the text of video forwarding errors: two for checks at join time and
 * two for changes during a conference, each filling in either the CLOSEST_USER strategy or the
 * stream limit.
 */
package com.calvofen.sdk.exceptions;

import com.calvofen.sdk.models.VideoForwardingStrategy;
import com.calvofen.sdk.services.conference.information.VideoForwarding;

public class ErrorMessages {

    private ErrorMessages() {
    }

    public static String joinVideoForwardingStrategyError() {
        return String.format("Unable to join the conference with %s video forwarding strategy when spatial audio is not enabled.",
                VideoForwardingStrategy.CLOSEST_USER);
    }

    /**
     * For an argument of 30, the message reads "set to 30" and then gives the range 0 to
     * DEFAULT_VIDEO_FORWARDING_MAX_STREAMS; the method only formats the value and does not check
     * it.
     */
    public static String joinForwardingMaxStreamsError(int maxVideoForwarding) {
        return String.format("Unable to join conference with max video forwarding set to %1$d. The valid parameter's values are between 0 and %2$d.",
                maxVideoForwarding, VideoForwarding.DEFAULT_VIDEO_FORWARDING_MAX_STREAMS);
    }

    public static String videoForwardingStrategyError() {
        return String.format("Unable to apply %s video forwarding strategy when spatial audio audio is not enabled.",
                VideoForwardingStrategy.CLOSEST_USER);
    }

    public static String videoForwardingMaxStreamsError(int maxVideoForwarding) {
        return String.format("Unable to apply max video forwarding to %1$d. The valid parameter's values are between 0 and %2$d.",
                maxVideoForwarding, VideoForwarding.DEFAULT_VIDEO_FORWARDING_MAX_STREAMS);
    }
}
