package com.zalsalin.voice.devicemanagement.common;

import android.content.Intent;
import android.media.AudioManager;

import androidx.annotation.NonNull;

/**
 * Bluetooth SCO audio state from an {@link AudioManager#ACTION_SCO_AUDIO_STATE_UPDATED} broadcast.
 */
public class BluetoothScoAudioState {

    public enum State {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        ERROR
    }

    @NonNull
    private final State mState;
    @NonNull
    private final State mPreviousState;
    private final boolean mInitialStickyBroadcast;

    public BluetoothScoAudioState(@NonNull State state, @NonNull State previousState, boolean initialStickyBroadcast) {
        mState = state;
        mPreviousState = previousState;
        mInitialStickyBroadcast = initialStickyBroadcast;
    }

    /**
     * @param initialStickyBroadcast true when the intent replays the last sticky broadcast on
     *                               registration
     */
    @NonNull
    public static BluetoothScoAudioState parse(@NonNull Intent intent, boolean initialStickyBroadcast) throws ParseException {
        return new BluetoothScoAudioState(
                toState(intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -2)),
                toState(intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -2)),
                initialStickyBroadcast);
    }

    private static State toState(int state) throws ParseException {
        switch (state) {
            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                return State.DISCONNECTED;
            case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                return State.CONNECTING;
            case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                return State.CONNECTED;
            case AudioManager.SCO_AUDIO_STATE_ERROR:
                return State.ERROR;
            default:
                throw new ParseException("Unknown Bluetooth SCO audio state: " + state);
        }
    }

    @NonNull
    public State state() {
        return mState;
    }

    @NonNull
    public State previousState() {
        return mPreviousState;
    }

    public boolean isInitialStickyBroadcast() {
        return mInitialStickyBroadcast;
    }

    @Override
    public String toString() {
        return "BluetoothScoAudioState{" +
                "state=" + mState +
                ", previousState=" + mPreviousState +
                ", initialStickyBroadcast=" + mInitialStickyBroadcast +
                '}';
    }
}
