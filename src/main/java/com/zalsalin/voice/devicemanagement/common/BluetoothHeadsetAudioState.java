/*
 * Turns a headset audio-state broadcast into the new and previous audio states plus the headset it
 * concerns. parse needs the device extra and both state extras. Any missing or unknown one ends in
 * ParseException, and no object is built.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import androidx.annotation.NonNull;

/**
 * Audio state of a Bluetooth headset from a {@link BluetoothHeadset#ACTION_AUDIO_STATE_CHANGED}
 * broadcast.
 */
public class BluetoothHeadsetAudioState extends BluetoothStateChange<BluetoothHeadsetAudioState.State> {

    public enum State {
        AUDIO_DISCONNECTED,
        AUDIO_CONNECTING,
        AUDIO_CONNECTED
    }

    /** The broadcast values of {@link State}, in its order. */
    private static final int[] CODES = {BluetoothHeadset.STATE_AUDIO_DISCONNECTED,
            BluetoothHeadset.STATE_AUDIO_CONNECTING, BluetoothHeadset.STATE_AUDIO_CONNECTED};

    @NonNull
    private final BluetoothDevice mBluetoothDevice;

    public BluetoothHeadsetAudioState(@NonNull BluetoothDevice bluetoothDevice, @NonNull State state, @NonNull State previousState) {
        super(state, previousState);
        mBluetoothDevice = bluetoothDevice;
    }

    @NonNull
    public static BluetoothHeadsetAudioState parse(@NonNull Intent intent) throws ParseException {
        // The device is read first, so an intent without a device fails on that even when its
        // states are valid. A missing state extra reads as -1, which none of the headset audio
        // codes equals.
        return new BluetoothHeadsetAudioState(requireDevice(intent),
                toState(intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)),
                toState(intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1)));
    }

    private static State toState(int state) throws ParseException {
        return toState(state, CODES, State.values(), "Bluetooth headset audio state");
    }

    /**
     * Adds the headset after the two states in toString.
     */
    @Override
    String details() {
        return ", bluetoothDevice=" + mBluetoothDevice;
    }
}
