package com.calvofen.sdk.services.telemetry;

/**
 * The answer of the telemetry backend to an upload.
 */
public class TelemetryAnswer<T> {
    public final T value;

    public TelemetryAnswer(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "TelemetryAnswer{value=" + value + "}";
    }
}
