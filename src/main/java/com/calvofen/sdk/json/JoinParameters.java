/*
 * JSON body describing how a client joins a conference. The public constructor fills the top-level
 * fields and nests an Options object holding forwarding, constraint and spatial audio settings.
 * Jackson writes the fields under the JsonProperty names shown, and the package-private
 * no-argument constructors let Jackson read the body back while ignoring unknown fields.
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calvofen.sdk.authent.models.DeviceType;
import com.calvofen.sdk.media.constraints.Constraints;
import com.calvofen.sdk.models.VideoForwardingStrategy;

import java.util.Arrays;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JoinParameters {

    @JsonProperty("sdp_version")
    public String sdpVersion;

    @JsonProperty("device_type")
    public DeviceType deviceType;

    @JsonProperty("participantType")
    public String participantType;

    @JsonProperty("options")
    public Options options;

    /**
     * Both sync and forwardingStrategy default to true and no constructor changes them, so every
     * instance built here sends true.
     */
    @JsonProperty("sync")
    public boolean sync = true;

    @JsonProperty("forwardingStrategy")
    public boolean forwardingStrategy = true;

    JoinParameters() {
    }

    public JoinParameters(String sdpVersion, DeviceType deviceType, boolean isListener,
                          VideoForwardingStrategy videoForwardingStrategy, Integer maxVideoForwarding,
                          Constraints constraints, boolean spatialAudio) {
        this.sdpVersion = sdpVersion;
        this.deviceType = deviceType;
        // A false isListener sends USER.
        this.participantType = isListener ? "LISTENER" : "USER";
        this.options = new Options(videoForwardingStrategy, maxVideoForwarding, constraints, spatialAudio);
    }

    public static class Options {

        public VideoForwardingStrategy forwardingStrategy;

        /**
         * Each Options instance gets its own list of the three style names from Arrays.asList, so
         * the list cannot grow or shrink.
         */
        public List<String> supportedSpatialAudioStyles = Arrays.asList("disabled", "individual", "shared");

        public Constraints constraints;

        public Integer maxVideoForwarding;

        public boolean spatialAudio;

        Options() {
        }

        public Options(VideoForwardingStrategy videoForwardingStrategy, Integer maxVideoForwarding,
                       Constraints constraints, boolean spatialAudio) {
            this.forwardingStrategy = videoForwardingStrategy;
            this.maxVideoForwarding = maxVideoForwarding;
            this.constraints = constraints;
            this.spatialAudio = spatialAudio;
        }
    }

}
