/*
 * Turns an SCO audio-state broadcast into the new and previous SCO states. It also records whether
 * the intent was the sticky replay delivered on registration. A replayed intent carries the state
 * from before registration, and the flag lets callers tell it apart from a live change.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.content.Intent;
import android.media.AudioManager;

import androidx.annotation.NonNull;

/**
 * Bluetooth SCO audio state from an {@link AudioManager#ACTION_SCO_AUDIO_STATE_UPDATED} broadcast.
 */
public class BluetoothScoAudioState extends BluetoothStateChange<BluetoothScoAudioState.State> {

    public enum State {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        ERROR
    }

    /** The broadcast values of {@link State}, in its order. */
    private static final int[] CODES = {AudioManager.SCO_AUDIO_STATE_DISCONNECTED, AudioManager.SCO_AUDIO_STATE_CONNECTING,
            AudioManager.SCO_AUDIO_STATE_CONNECTED, AudioManager.SCO_AUDIO_STATE_ERROR};

    private final boolean mInitialStickyBroadcast;

    public BluetoothScoAudioState(@NonNull State state, @NonNull State previousState, boolean initialStickyBroadcast) {
        super(state, previousState);
        mInitialStickyBroadcast = initialStickyBroadcast;
    }

    /**
     * @param initialStickyBroadcast true when the intent replays the last sticky broadcast on
     *                               registration
     */
    @NonNull
    public static BluetoothScoAudioState parse(@NonNull Intent intent, boolean initialStickyBroadcast) throws ParseException {
        // The default is -2 rather than -1 because SCO_AUDIO_STATE_ERROR is -1. With -1, a missing
        // extra would parse as ERROR instead of throwing ParseException.
        return new BluetoothScoAudioState(
                toState(intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -2)),
                toState(intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -2)),
                initialStickyBroadcast);
    }

    private static State toState(int state) throws ParseException {
        return toState(state, CODES, State.values(), "Bluetooth SCO audio state");
    }

    public boolean isInitialStickyBroadcast() {
        return mInitialStickyBroadcast;
    }

    /**
     * Only the sticky flag is added to toString; no device is recorded for SCO state.
     */
    @Override
    String details() {
        return ", initialStickyBroadcast=" + mInitialStickyBroadcast;
    }
}
