/*
 * Lifecycle states of telemetry, the value that TelemetryStateUpdated carries.
 */
package com.calvofen.sdk.services.telemetry;

public enum TelemetryState {
    STOPPED,
    STARTING,
    STARTED
}
