package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvofen.android.media.SdpCandidate;
import com.calvofen.android.media.utils.PeerConnectionState;
import com.calvofen.sdk.media.peer.SdpDescription;

import java.util.List;

/**
 * The server's answer to a media start: the offer of the peer to answer, or no description when
 * the start was aborted.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MediaResponse {

    public String participantId;

    public SdpDescription description;

    public List<SdpCandidate> candidates;

    public PeerConnectionState state;
}
