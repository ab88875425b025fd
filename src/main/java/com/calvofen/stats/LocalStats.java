package com.calvofen.stats;

import com.calvofen.android.media.utils.MediaStats;

import org.json.JSONArray;

/**
 * The media statistics of one participant, as the media engine reports them locally.
 */
public class LocalStats {
    /**
     * Id of the participant the statistics are about.
     */
    public final String participantId;

    /**
     * The statistics reports, one JSON object each.
     */
    public final JSONArray stats;

    public LocalStats(MediaStats mediaStats) {
        this.participantId = mediaStats.userId;
        this.stats = mediaStats.toJson();
    }
}
