package com.calvofen.sdk.network.endpoints;

/**
 * The telemetry backend, reached through its own base URL.
 */
public interface IRestApiTelemetry {
}
