package com.calvofen.sdk.services.telemetry;

/**
 * Posted on each telemetry tick.
 */
public class TelemetryTickUpdated {
    public final TelemetryTickState state;

    public TelemetryTickUpdated(TelemetryTickState state) {
        this.state = state;
    }
}
