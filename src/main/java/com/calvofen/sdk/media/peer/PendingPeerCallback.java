package com.calvofen.sdk.media.peer;

/**
 * Receives the SDP message a peer operation waited for, or null when the wait timed out.
 */
public interface PendingPeerCallback {
    void onMessage(SdpMessage message);
}
