package com.calvofen.sdk.telemetry;

import java.util.HashMap;

/**
 * The metrics of one telemetry sample, kept to be compared with by the next sample.
 */
public class MetricsHolder {
    /**
     * Metrics by participant id, each a JSON text.
     */
    public final HashMap<String, String> metrics;
    public final long timestamp;

    public MetricsHolder(HashMap<String, String> metrics, long timestamp) {
        this.metrics = metrics;
        this.timestamp = timestamp;
    }
}
