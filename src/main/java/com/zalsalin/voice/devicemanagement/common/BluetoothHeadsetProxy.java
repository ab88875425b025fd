/*
 * Asks the Bluetooth adapter for the headset profile proxy once, at construction, and relays its
 * arrival and loss to observers. The system calls the service listener, which stores the proxy in
 * a volatile field and then posts the notification to the given executor, so observers hear of
 * changes on that executor. addObserver reads the same field to hand late observers the current
 * proxy.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalsalin.voice.devicemanagement.utils.Task;

import java.util.Objects;
import java.util.concurrent.ExecutorService;

/**
 * Obtains the {@link BluetoothProfile#HEADSET} profile proxy and gives it to the observers: the
 * headset when the service connects, null when it disconnects. An observer added after the
 * connection gets the current headset at once.
 */
public class BluetoothHeadsetProxy extends Observable<BluetoothHeadset> {

    @NonNull
    private final ExecutorService mExecutor;
    @Nullable
    private volatile BluetoothHeadset mBluetoothHeadset;

    private final BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profileType, BluetoothProfile bluetoothProfile) {
            if (profileType == BluetoothProfile.HEADSET) {
                final BluetoothHeadset headset = (BluetoothHeadset) bluetoothProfile;
                // Stored before posting, so an observer added after this line gets the proxy
                // through addObserver even before the posted notification runs.
                mBluetoothHeadset = headset;
                mExecutor.execute(Task.create("BluetoothHeadsetProxy: onServiceConnected", () -> notifyOnEvent(headset)));
            }
        }

        @Override
        public void onServiceDisconnected(int profileType) {
            if (profileType == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = null;
                mExecutor.execute(Task.create("BluetoothHeadsetProxy: onServiceDisconnected", () -> notifyOnEvent(null)));
            }
        }
    };

    public BluetoothHeadsetProxy(@NonNull Context context, @NonNull ExecutorService executor) {
        Objects.requireNonNull(context);
        mExecutor = Objects.requireNonNull(executor);

        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // On a device without Bluetooth either lookup may give null. In that case no proxy is
        // requested and observers are never notified.
        final BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        if (adapter != null) {
            adapter.getProfileProxy(context, mProfileListener, BluetoothProfile.HEADSET);
        }
    }

    @Override
    public void addObserver(@NonNull Object token, @NonNull Observer<BluetoothHeadset> observer) {
        super.addObserver(token, observer);
        // Read once into a local because the listener can set the field to null on another thread
        // between the check and the call. This delivery runs on the caller's thread, not on the
        // executor.
        final BluetoothHeadset headset = mBluetoothHeadset;
        if (headset != null) {
            observer.onEvent(headset);
        }
    }
}
