package com.calvofen.sdk.telemetry;

import androidx.annotation.Nullable;

import com.calvofen.android.media.utils.DvcAlarm;
import com.calvofen.android.media.utils.DvcSeverity;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * One telemetry sample: the media metrics of the participants and the alarms of the media engine.
 */
public class WebRTCStats {
    @JsonProperty("conference_id")
    public final String conferenceId;
    @JsonProperty("participant_id")
    public final String participantId;
    @JsonProperty("timestamp")
    public final long timestamp;
    /**
     * Milliseconds since the previous sample, 0 for the first one.
     */
    @JsonProperty("interval")
    public final long interval;
    /**
     * Metrics by participant id, each a JSON text.
     */
    @JsonProperty("metrics")
    public final HashMap<String, String> metrics = new HashMap<>();
    /**
     * Severity by alarm name, empty when the engine gave none.
     */
    @JsonProperty("alarms")
    public final HashMap<String, String> alarms = new HashMap<>();

    @JsonIgnore
    public final MetricsHolder metricsHolder;

    public WebRTCStats(String conferenceId,
                       String participantId,
                       HashMap<String, ?> metrics,
                       @Nullable MetricsHolder previous,
                       long timestamp,
                       @Nullable HashMap<DvcAlarm, DvcSeverity> alarms) {
        this.conferenceId = conferenceId;
        this.participantId = participantId;
        this.timestamp = timestamp;
        this.interval = null != previous ? timestamp - previous.timestamp : 0;

        for (Map.Entry<String, ?> entry : metrics.entrySet()) {
            this.metrics.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        if (null != alarms) {
            for (Map.Entry<DvcAlarm, DvcSeverity> entry : alarms.entrySet()) {
                this.alarms.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }

        metricsHolder = new MetricsHolder(this.metrics, timestamp);
    }
}
