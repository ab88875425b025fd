package com.calvofen.audio2.devices;

import androidx.annotation.NonNull;

import com.calvofen.audio2.devices.description.ConnectionState;
import com.calvofen.audio2.devices.description.DeviceType;

/**
 * An audio input/output device as the SDK sees it. {@link #connectionState()} is the SDK's state
 * of the device and {@link #platformConnectionState()} the state the OS reports.
 */
public class MediaDevice {

    @NonNull
    private final String id;

    @NonNull
    private final DeviceType deviceType;

    @NonNull
    private volatile ConnectionState connectionState;

    @NonNull
    private volatile ConnectionState platformConnectionState;

    public MediaDevice(@NonNull String id, @NonNull DeviceType deviceType,
                       @NonNull ConnectionState connectionState,
                       @NonNull ConnectionState platformConnectionState) {
        this.id = id;
        this.deviceType = deviceType;
        this.connectionState = connectionState;
        this.platformConnectionState = platformConnectionState;
    }

    @NonNull
    public String id() {
        return id;
    }

    @NonNull
    public DeviceType deviceType() {
        return deviceType;
    }

    @NonNull
    public ConnectionState connectionState() {
        return connectionState;
    }

    @NonNull
    public ConnectionState platformConnectionState() {
        return platformConnectionState;
    }

    /**
     * Updates the states of this device as they change, so that every holder of it sees them. Only
     * the SDK's own devices (a subclass) change; an app cannot change them.
     */
    protected void setStates(@NonNull ConnectionState connectionState,
                          @NonNull ConnectionState platformConnectionState) {
        this.connectionState = connectionState;
        this.platformConnectionState = platformConnectionState;
    }

    @Override
    public String toString() {
        return "MediaDevice{" +
                "id='" + id + '\'' +
                ", deviceType=" + deviceType +
                ", connectionState=" + connectionState +
                ", platformConnectionState=" + platformConnectionState +
                '}';
    }
}
