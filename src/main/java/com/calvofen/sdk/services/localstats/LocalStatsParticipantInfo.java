package com.calvofen.sdk.services.localstats;

import androidx.annotation.Nullable;

import com.calvofen.stats.LocalStats;

/**
 * What is known locally of the statistics of one participant in one conference: the last
 * statistics received and how many were received.
 */
public class LocalStatsParticipantInfo {
    public final String participantId;

    /**
     * Last statistics received, null until the first one.
     */
    @Nullable
    public LocalStats lastStats;

    /**
     * Number of statistics received.
     */
    public int count;

    public LocalStatsParticipantInfo(String participantId) {
        this.participantId = participantId;
    }

    /**
     * A null value (no media engine, or no statistics for the participant) changes nothing.
     */
    public void addFromLocalStats(@Nullable LocalStats stats) {
        if (null == stats) return;

        lastStats = stats;
        count++;
    }
}
