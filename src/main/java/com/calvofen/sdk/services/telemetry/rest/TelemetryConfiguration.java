package com.calvofen.sdk.services.telemetry.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The telemetry configuration given by the backend. It is valid for ttl seconds after it was
 * loaded.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TelemetryConfiguration {
    public boolean enabled;

    /**
     * Number of ticks per upload, null for the default.
     */
    public Integer batch;

    /**
     * Seconds between two ticks, null for the default.
     */
    public Integer samplingFreqSec;

    /**
     * Seconds the configuration is valid.
     */
    public long ttl;

    public Dvc dvc;

    @JsonIgnore
    private final long loadedAt = System.currentTimeMillis();

    public boolean needRefresh() {
        return System.currentTimeMillis() - loadedAt >= ttl * 1000L;
    }

    public boolean enabled() {
        return enabled;
    }

    public Integer batch() {
        return batch;
    }

    public Integer samplingFreqSec() {
        return samplingFreqSec;
    }

    @Override
    public String toString() {
        return "TelemetryConfiguration{enabled=" + enabled + ", batch=" + batch
                + ", samplingFreqSec=" + samplingFreqSec + ", ttl=" + ttl + ", dvc=" + dvc + "}";
    }

    /**
     * Settings of the Dolby Voice client of the media engine.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Dvc {
        public Boolean enabled;
        public String logLevel;

        @Override
        public String toString() {
            return "Dvc{enabled=" + enabled + ", logLevel=" + logLevel + "}";
        }
    }
}
