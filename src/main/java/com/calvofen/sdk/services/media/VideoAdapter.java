package com.calvofen.sdk.services.media;

import androidx.annotation.Nullable;

/**
 * Receives the SDP of the local media each time it is updated.
 */
public interface VideoAdapter {

    void updateSDP(@Nullable String sdp);
}
