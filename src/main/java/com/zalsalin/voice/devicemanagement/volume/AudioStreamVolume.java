/*
 * An immutable record of one stream's volume index, maximum index and stream type. getVolume turns
 * the index into a ratio, and toString names the stream through streamTypeToString. equals and
 * hashCode use all three fields, so the same level on two streams is not equal.
 */
package com.zalsalin.voice.devicemanagement.volume;

import android.media.AudioManager;

import java.util.Objects;

/**
 * Volume of one {@link AudioManager} stream: the index and the maximum index, compared by value.
 */
public class AudioStreamVolume {

    private final int mVolume;
    private final int mMaxVolume;
    /**
     * An AudioManager STREAM_* value, kept as it was given.
     */
    private final int mStreamType;

    public AudioStreamVolume(int volume, int maxVolume, int streamType) {
        mVolume = volume;
        mMaxVolume = maxVolume;
        mStreamType = streamType;
    }

    /**
     * @return the volume as a ratio of the maximum, from 0 to 1 (0 when the maximum is 0)
     */
    public float getVolume() {
        // Guards against a zero maximum, for which float division would give NaN or infinity.
        // Example: volume 5 of maximum 15 gives about 0.333. The ratio stays within 0 to 1 only
        // while the volume lies between 0 and the maximum.
        return mMaxVolume > 0 ? (float) mVolume / mMaxVolume : 0f;
    }

    public int getStreamType() {
        return mStreamType;
    }

    /**
     * Known types get their constant name. Any other value falls to the default, so -1 prints as
     * STREAM_-1.
     */
    public static String streamTypeToString(int streamType) {
        switch (streamType) {
            case AudioManager.STREAM_VOICE_CALL:
                return "STREAM_VOICE_CALL";
            case AudioManager.STREAM_SYSTEM:
                return "STREAM_SYSTEM";
            case AudioManager.STREAM_RING:
                return "STREAM_RING";
            case AudioManager.STREAM_MUSIC:
                return "STREAM_MUSIC";
            case AudioManager.STREAM_ALARM:
                return "STREAM_ALARM";
            case AudioManager.STREAM_NOTIFICATION:
                return "STREAM_NOTIFICATION";
            case AudioManager.STREAM_DTMF:
                return "STREAM_DTMF";
            case AudioManager.STREAM_ACCESSIBILITY:
                return "STREAM_ACCESSIBILITY";
            default:
                return "STREAM_" + streamType;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AudioStreamVolume that = (AudioStreamVolume) o;
        // The stream type is compared as well, so equal levels on different streams are unequal.
        return mVolume == that.mVolume && mMaxVolume == that.mMaxVolume && mStreamType == that.mStreamType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mVolume, mMaxVolume, mStreamType);
    }

    @Override
    public String toString() {
        return "AudioStreamVolume{" +
                "stream=" + streamTypeToString(mStreamType) +
                ", volume=" + mVolume +
                ", maxVolume=" + mMaxVolume +
                '}';
    }
}
