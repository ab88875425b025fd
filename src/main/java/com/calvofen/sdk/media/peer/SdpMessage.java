package com.calvofen.sdk.media.peer;

import com.calvofen.android.media.SdpCandidate;

import java.util.List;

/**
 * A local SDP description and the ICE candidates that go with it.
 */
public class SdpMessage {
    private final SdpDescription description;
    private final List<SdpCandidate> candidates;

    public SdpMessage(SdpDescription description, List<SdpCandidate> candidates) {
        this.description = description;
        this.candidates = candidates;
    }

    public SdpDescription getDescription() {
        return description;
    }
}
