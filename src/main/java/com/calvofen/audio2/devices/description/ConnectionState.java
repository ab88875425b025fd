package com.calvofen.audio2.devices.description;

/**
 * Connection state of a media device.
 */
public enum ConnectionState {
    DISCONNECTED,
    CONNECTED,
    DISCONNECTING
}
