package com.calvofen.sdk.media.sensors;

/**
 * A lock held for the length of a conference.
 */
public interface ConferenceLock {
    void acquire(boolean isMixer);

    void release();

    boolean isProximity();
}
