package com.calvofen.sdk.services.telemetry.device;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The device information of a participant, as sent to the telemetry backend.
 */
public class DeviceStats {
    @JsonProperty("participant_id")
    public final String participantId;
    @JsonProperty("device")
    public final DeviceInformation device;
    @JsonProperty("timestamp")
    public final long timestamp;

    public DeviceStats(String participantId, DeviceInformation device, long timestamp) {
        this.participantId = participantId;
        this.device = device;
        this.timestamp = timestamp;
    }
}
