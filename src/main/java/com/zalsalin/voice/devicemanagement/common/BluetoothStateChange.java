package com.zalsalin.voice.devicemanagement.common;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import androidx.annotation.NonNull;

/**
 * A Bluetooth state from a broadcast, with the state before it: what the adapter, headset and SCO
 * state classes share.
 */
public abstract class BluetoothStateChange<S extends Enum<S>> {

    @NonNull
    private final S mState;
    @NonNull
    private final S mPreviousState;

    protected BluetoothStateChange(@NonNull S state, @NonNull S previousState) {
        mState = state;
        mPreviousState = previousState;
    }

    /**
     * @param codes the broadcast values of {@code states}, in the same order
     * @param what  what the value is, for the exception's message
     */
    @NonNull
    static <S> S toState(int value, int[] codes, S[] states, String what) throws ParseException {
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == value) {
                return states[i];
            }
        }
        throw new ParseException("Unknown " + what + ": " + value);
    }

    @NonNull
    static BluetoothDevice requireDevice(@NonNull Intent intent) throws ParseException {
        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            throw new ParseException("Missing " + BluetoothDevice.EXTRA_DEVICE);
        }
        return device;
    }

    @NonNull
    public S state() {
        return mState;
    }

    @NonNull
    public S previousState() {
        return mPreviousState;
    }

    /**
     * @return the fields that {@link #toString()} shows after the states, each led by ", "
     */
    String details() {
        return "";
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "state=" + mState +
                ", previousState=" + mPreviousState +
                details() +
                '}';
    }
}
