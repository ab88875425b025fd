/*
 * Holds a session description whose two public fields Jackson fills by name through the annotated
 * constructor; toString prints both fields, the whole SDP text included.
 */
package com.calvofen.sdk.media.peer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An SDP session description: its type ("offer", "answer") and its text.
 */
public class SdpDescription {
    public String type;
    public String sdp;

    /**
     * Jackson calls this constructor with the JSON fields "type" and "sdp", so the class needs no
     * no-argument constructor.
     */
    @JsonCreator
    public SdpDescription(@JsonProperty("type") String type, @JsonProperty("sdp") String sdp) {
        this.type = type;
        this.sdp = sdp;
    }

    @Override
    public String toString() {
        return "SdpDescription{" +
                "type='" + type + '\'' +
                ", sdp='" + sdp + '\'' +
                '}';
    }
}
