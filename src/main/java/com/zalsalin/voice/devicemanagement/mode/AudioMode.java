/*
 * Maps each AudioManager mode constant to an enum value and back. findById scans the values in
 * declaration order and returns null for an id with no match.
 */
package com.zalsalin.voice.devicemanagement.mode;

import android.media.AudioManager;

import androidx.annotation.Nullable;

/**
 * Audio modes of {@link AudioManager}; the ids are the AudioManager MODE_* values.
 */
public enum AudioMode {
    NORMAL(AudioManager.MODE_NORMAL),
    RINGTONE(AudioManager.MODE_RINGTONE),
    IN_CALL(AudioManager.MODE_IN_CALL),
    IN_COMMUNICATION(AudioManager.MODE_IN_COMMUNICATION),
    CALL_SCREENING(AudioManager.MODE_CALL_SCREENING),
    CALL_REDIRECT(AudioManager.MODE_CALL_REDIRECT),
    COMMUNICATION_REDIRECT(AudioManager.MODE_COMMUNICATION_REDIRECT);

    private final int mId;

    AudioMode(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    @Nullable
    public static AudioMode findById(int id) {
        for (AudioMode mode : values()) {
            if (mode.mId == id) {
                return mode;
            }
        }
        // AudioModeManager.getMode turns this null into NORMAL.
        return null;
    }
}
