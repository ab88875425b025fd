package com.calvofen.sdk.services.localstats;

import androidx.annotation.Nullable;

import com.calvofen.stats.LocalStats;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * What is known locally of the statistics of one participant in one conference: the last
 * statistics received, how many were received, and the average of each numeric value.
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

    /**
     * Average of each numeric value of the reports, keyed "reportId.name" (the report type, or
     * its index, stands for a missing id). A value averages over the statistics that held it.
     */
    public final HashMap<String, Double> averages = new HashMap<>();

    private final HashMap<String, Integer> samples = new HashMap<>();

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

        for (int i = 0; i < stats.stats.length(); i++) {
            JSONObject report = stats.stats.optJSONObject(i);
            if (null == report) continue;
            String prefix = report.optString("id", report.optString("type", String.valueOf(i)));
            Iterator<String> names = report.keys();
            while (names.hasNext()) {
                String name = names.next();
                Object value = report.opt(name);
                // a timestamp is not a measure
                if (!(value instanceof Number) || "timestamp".equals(name)) continue;

                String key = prefix + "." + name;
                int n = samples.containsKey(key) ? samples.get(key) + 1 : 1;
                double previous = averages.containsKey(key) ? averages.get(key) : 0;
                samples.put(key, n);
                averages.put(key, previous + (((Number) value).doubleValue() - previous) / n);
            }
        }
    }
}
