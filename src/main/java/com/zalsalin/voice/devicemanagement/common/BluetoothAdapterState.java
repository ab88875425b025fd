/*
 * Turns an adapter state-change broadcast into two enum values: the new adapter state and the one
 * before it. Each extra is looked up in CODES by position, so State and CODES must keep the same
 * order.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import androidx.annotation.NonNull;

/**
 * Bluetooth adapter state from a {@link BluetoothAdapter#ACTION_STATE_CHANGED} broadcast.
 */
public class BluetoothAdapterState extends BluetoothStateChange<BluetoothAdapterState.State> {

    public enum State {
        OFF,
        TURNING_ON,
        ON,
        TURNING_OFF
    }

    /** The broadcast values of {@link State}, in its order. */
    private static final int[] CODES = {BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_ON,
            BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_OFF};

    public BluetoothAdapterState(@NonNull State state, @NonNull State previousState) {
        super(state, previousState);
    }

    @NonNull
    public static BluetoothAdapterState parse(@NonNull Intent intent) throws ParseException {
        // A missing extra reads as -1, which matches none of the adapter codes. Either missing
        // extra therefore makes parse throw ParseException instead of building a partial state.
        return new BluetoothAdapterState(
                toState(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)),
                toState(intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1)));
    }

    private static State toState(int state) throws ParseException {
        return toState(state, CODES, State.values(), "Bluetooth adapter state");
    }
}
