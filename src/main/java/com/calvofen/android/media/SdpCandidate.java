package com.calvofen.android.media;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One ICE candidate: its media id, its m-line index and the candidate line. Native code builds it
 * with the same constructor as the JSON reader.
 */
public class SdpCandidate {
    public String sdpMid;
    public int sdpMLineIndex;
    public String sdp;

    @JsonCreator
    public SdpCandidate(@JsonProperty("sdpMid") String sdpMid,
                        @JsonProperty("sdpMLineIndex") int sdpMLineIndex,
                        @JsonProperty("sdp") String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    @Override
    public String toString() {
        return "SdpCandidate{" +
                "sdpMid='" + sdpMid + '\'' +
                ", sdpMLineIndex=" + sdpMLineIndex +
                ", sdp='" + sdp + '\'' +
                '}';
    }
}
