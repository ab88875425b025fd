package com.zalsalin.voice.devicemanagement.devices;

import androidx.annotation.Nullable;

/**
 * Direction of the audio route to pause or resume; the ids are bits, INPUT_AND_OUTPUT being
 * INPUT | OUTPUT.
 */
public enum AudioRouteDirection {
    NONE(0),
    INPUT(1),
    OUTPUT(2),
    INPUT_AND_OUTPUT(3);

    private final int mId;

    AudioRouteDirection(int id) {
        mId = id;
    }

    @Nullable
    public static AudioRouteDirection findById(int id) {
        for (AudioRouteDirection direction : values()) {
            if (direction.mId == id) {
                return direction;
            }
        }
        return null;
    }
}
