package com.calvofen.sdk.services.localstats.events;

import com.calvofen.stats.LocalStats;

import java.util.List;

/**
 * Posted on each automatic fetch with the statistics of every participant of the current
 * conference. An entry is null when no statistics were available for that participant.
 */
public class LocalStatsEvent {
    public final List<LocalStats> stats;

    public LocalStatsEvent(List<LocalStats> stats) {
        this.stats = stats;
    }
}
