package com.calvofen.audio2.devices.description;

/**
 * Kind of an audio media device.
 */
public enum DeviceType {
    /** The route used for plain media playback, outside of a conference. */
    NORMAL_MEDIA,
    /** The built-in earpiece. */
    INTERNAL_SPEAKER,
    /** The built-in loudspeaker. */
    EXTERNAL_SPEAKER,
    WIRED_HEADSET,
    BLUETOOTH_HEADSET
}
