package com.calvofen.sdk.services.telemetry;

/**
 * Posted on each change of the telemetry state.
 */
public class TelemetryStateUpdated {
    public final TelemetryState state;

    public TelemetryStateUpdated(TelemetryState state) {
        this.state = state;
    }
}
