package com.calvofen.sdk.media.peer;

import com.calvofen.android.media.SdpCandidate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The ICE candidates gathered for each peer.
 */
public class SdpCandidates {
    private final HashMap<String, List<SdpCandidate>> candidates = new HashMap<>();

    public void add(String peerId, SdpCandidate candidate) {
        List<SdpCandidate> list = candidates.get(peerId);
        if (null == list) {
            list = new ArrayList<>();
            candidates.put(peerId, list);
        }
        list.add(candidate);
    }

    /**
     * A copy of the peer's candidates, empty when none was gathered.
     */
    public List<SdpCandidate> candidates(String peerId) {
        List<SdpCandidate> list = candidates.get(peerId);
        return null == list ? new ArrayList<>() : new ArrayList<>(list);
    }
}
