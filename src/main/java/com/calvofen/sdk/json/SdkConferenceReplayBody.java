package com.calvofen.sdk.json;

/**
 * Body of a replay request: where in the recorded conference to start, in milliseconds.
 */
public class SdkConferenceReplayBody {

    public long offset;

    public SdkConferenceReplayBody(long offset) {
        this.offset = offset;
    }
}
