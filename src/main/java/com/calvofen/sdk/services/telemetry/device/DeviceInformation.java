/*
 * Gathers the device facts sent to telemetry into one object that Jackson serializes under the
 * JSON names set on each field. The constructor copies the environment map and turns each media
 * device into an id and a type string. Hardware, carriers and wifi are stored as given.
 * DeviceStats wraps the object with a participant id and a timestamp.
 */
package com.calvofen.sdk.services.telemetry.device;

import com.calvofen.audio2.devices.MediaDevice;
import com.calvofen.sdk.services.telemetry.SdkEnvironment;
import com.calvofen.sdk.services.telemetry.network.NetworkInformationProvider;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the telemetry backend is told of the device: hardware, SDK component versions, audio
 * devices and network.
 */
public class DeviceInformation {
    @JsonProperty("hardware")
    public final HardwareInfo hardware;
    @JsonProperty("mobile")
    public final boolean mobile;
    @JsonProperty("environment")
    public final HashMap<SdkEnvironment, String> environment;
    /**
     * Never null: it stays empty when the constructor receives a null device list.
     */
    @JsonProperty("devices")
    public final List<Device> devices = new ArrayList<>();
    /**
     * Stored as given and not copied, so this may be null, and later changes to the caller's list
     * show up when the object is serialized.
     */
    @JsonProperty("carriers")
    public final List<String> carriers;
    @JsonProperty("wifi")
    public final NetworkInformationProvider.WifiInformation wifi;

    public DeviceInformation(HardwareInfo hardware,
                             boolean mobile,
                             Map<SdkEnvironment, String> environment,
                             List<MediaDevice> devices,
                             List<String> carriers,
                             NetworkInformationProvider.WifiInformation wifi) {
        this.hardware = hardware;
        this.mobile = mobile;
        // a copy, so later registrations do not change what was built
        this.environment = new HashMap<>(environment);
        if (null != devices) {
            for (MediaDevice device : devices) {
                // String.valueOf gives the text form of the type; a null type becomes the text
                // "null" rather than a missing field.
                this.devices.add(new Device(device.id(), String.valueOf(device.deviceType())));
            }
        }
        this.carriers = carriers;
        this.wifi = wifi;
    }

    /**
     * An audio device, by its id and type.
     */
    public static class Device {
        /**
         * Each device serializes as an object with an id field and a type field.
         */
        @JsonProperty("id")
        public final String id;
        @JsonProperty("type")
        public final String type;

        public Device(String id, String type) {
            this.id = id;
            this.type = type;
        }
    }
}
