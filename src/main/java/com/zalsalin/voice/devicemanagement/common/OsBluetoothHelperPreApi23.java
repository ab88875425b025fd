package com.zalsalin.voice.devicemanagement.common;

import android.bluetooth.BluetoothHeadset;
import android.content.Context;

import androidx.annotation.NonNull;

import com.zalsalin.voice.devicemanagement.NLog;

import java.util.Objects;
import java.util.concurrent.ExecutorService;

/**
 * Bluetooth helper for API before 23 Marshmallow,
 * which detects headset connections through connection state broadcasts.
 */
public class OsBluetoothHelperPreApi23 extends OsBluetoothHelperBase {

    private static final String TAG = "OsBluetoothHelperPreApi23";

    /**
     * Create the Bluetooth helper for the old Android Bluetooth API
     *
     * @param context         Android context contains state of application &amp; configuration
     * @param executorService ExecutorService used by the headset proxy
     * @param log             inject the NLog logger for understandable console output
     */
    public OsBluetoothHelperPreApi23(@NonNull final Context context, @NonNull final ExecutorService executorService, @NonNull NLog log) {
        super(context, executorService, log);
        mLog.i(TAG, "Creating Bluetooth Helper");
    }

    public synchronized void observeBluetoothHeadsetConnectionState(
            @NonNull Object observer,
            @NonNull Observer<BluetoothHeadsetConnectionState> callback,
            @NonNull ExecutorService executorService
            ) {
        Objects.requireNonNull(observer);
        Objects.requireNonNull(callback);
        Objects.requireNonNull(executorService);

        if (!isSupported()) {
            return;
        }

        reopenHeadsetProfile();

        // The parsed state is stored before notifying, so dump shows the last broadcast. A parse
        // failure keeps the previous state and skips the callback.
        final IntentReceivers.OnIntentReceivedListener listener = (intent, initialSticky) -> {
            try {
                mHeadsetConnectionState = BluetoothHeadsetConnectionState.parse(intent);
            } catch (ParseException e) {
                return;
            }

            callback.onEvent(mHeadsetConnectionState);
        };
        // Connection-state broadcasts stand in for AudioDeviceCallback, which needs API 23.
        mIntentReceivers.register(observer, BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, listener, executorService);
    }

    @Override
    public synchronized void stopObserve(@NonNull Object observer) {
        Objects.requireNonNull(observer);
        // Receivers are released even when Bluetooth is unsupported.
        mIntentReceivers.unregister(observer);

        if (!isSupported()) {
            return;
        }

        if (mBluetoothAdapter != null) {
            if (mBluetoothHeadsetProxy != null) {
                mBluetoothHeadsetProxy.removeObserver(observer);
            }
            // This closes the single headset proxy for the whole helper, not one belonging to this
            // observer. The next observe opens it again.
            closeHeadsetProfile();
        }
    }

    @Override
    public String dump(final @NonNull String indent, final @NonNull String deltaIndent) {
        return super.dump(indent, deltaIndent);
    }
}
