package com.calvofen.sdk.services.telemetry;

/**
 * What a telemetry tick did: only sample (AGGREGATE) or also upload the samples (POST).
 */
public enum TelemetryTickState {
    AGGREGATE,
    POST
}
