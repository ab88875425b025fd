package com.zalsalin.voice.devicemanagement.common;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.zalsalin.voice.devicemanagement.NLog;
import com.zalsalin.voice.devicemanagement.utils.Task;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Bluetooth helper for API 23 Marshmallow and newer,
 * which detects headset connections through an {@link AudioDeviceCallback}.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public final class OsBluetoothHelper extends OsBluetoothHelperBase {

    private static final String TAG = "OsBluetoothHelper";

    /**
     * Only the callback from the latest observe call is held: observe stops and unregisters the
     * one before it, and stopObserve the latest.
     */
    private BluetoothAudioDeviceCallback mAudioDeviceCallback;

    public OsBluetoothHelper(@NonNull Context context, @NonNull ExecutorService executorService, @NonNull NLog logger) {
        super(context, executorService, logger);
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

        if (mAudioDeviceCallback != null) {
            mAudioDeviceCallback.stop();
            mAudioManager.unregisterAudioDeviceCallback(mAudioDeviceCallback);
        }
        mAudioDeviceCallback = new BluetoothAudioDeviceCallback(callback, executorService);
        // A null handler makes AudioManager deliver the device callbacks on the main looper. Each
        // event is then handed on to executorService.
        mAudioManager.registerAudioDeviceCallback(mAudioDeviceCallback, null);
    }

    /**
     * Intent receivers are released first, even when Bluetooth is unsupported. The callback is
     * marked stopped before it is unregistered, so an event already in progress queues no more
     * tasks.
     */
    @Override
    public synchronized void stopObserve(@NonNull Object observer) {
        Objects.requireNonNull(observer);
        mIntentReceivers.unregister(observer);

        if (!isSupported()) {
            return;
        }

        if (mAudioDeviceCallback != null) {
            mAudioDeviceCallback.stop();
            mAudioManager.unregisterAudioDeviceCallback(mAudioDeviceCallback);
        }

        if (mBluetoothAdapter != null) {
            if (mBluetoothHeadsetProxy != null) {
                mBluetoothHeadsetProxy.removeObserver(observer);
            }
            // This closes the helper-wide headset profile proxy opened in the base constructor,
            // not one per observer. mBluetoothHeadset may be null if the service never connected.
            // The next observe opens it again.
            closeHeadsetProfile();
        }
    }

    @Override
    public String dump(final @NonNull String indent, final @NonNull String deltaIndent) {
        return super.dump(indent, deltaIndent);
    }


    /**
     * Handler for Android bluetooth headset state change detect
     */
    private class BluetoothAudioDeviceCallback extends AudioDeviceCallback {
        /**
         * An SCO headset shows up as separate sink and source entries, possibly in separate
         * callbacks. These fields remember the side already seen until the other arrives.
         */
        AudioDeviceInfo mSinkDevice = null;
        AudioDeviceInfo mSourceDevice = null;
        AudioDeviceInfo mRemovedSinkDevice = null;
        AudioDeviceInfo mRemovedSourceDevice = null;

        Observer<BluetoothHeadsetConnectionState> mObserver;
        private Executor mExecutor;
        private boolean mStopped;

        BluetoothAudioDeviceCallback(final Observer<BluetoothHeadsetConnectionState> observer, final Executor executor) {
            this.mObserver = observer;
            this.mExecutor = executor;
            this.mStopped = false;
        }

        public void stop() {
            mStopped = true;
        }

        @Override
        public void onAudioDevicesAdded(@NonNull final AudioDeviceInfo[] addedDevices) {
            // Only TYPE_BLUETOOTH_SCO entries count; all other device types are ignored.
            for (AudioDeviceInfo device : addedDevices) {
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    if (device.isSource()) {
                        mSourceDevice = device;
                    }
                    if (device.isSink()) {
                        mSinkDevice = device;
                    }

                    // Report a connection once both the sink and the source side are present
                    if (mSourceDevice != null && mSinkDevice != null) {
                        // The added-side fields are not cleared after a report. A later SCO entry
                        // while both are set reports CONNECTED again. The state also goes into the
                        // shared field so dump shows it.
                        final BluetoothHeadsetConnectionState state = new BluetoothHeadsetConnectionState(
                                mSinkDevice,
                                mSourceDevice,
                                BluetoothHeadsetConnectionState.State.CONNECTED,
                                BluetoothHeadsetConnectionState.State.DISCONNECTED);
                        mHeadsetConnectionState = state;
                        // The task delivers the state of this event, whatever has happened since.
                        final Runnable r = () -> mObserver.onEvent(state);
                        // After stop() no new tasks are queued, but tasks already queued still
                        // run.
                        if (!mStopped) {
                            mExecutor.execute(Task.create("OsBluetoothHelper: onAudioDevicesAdded", r));
                        }
                    }
                }
            }
        }

        @Override
        public void onAudioDevicesRemoved(@NonNull final AudioDeviceInfo[] removedDevices) {
            for (AudioDeviceInfo device : removedDevices) {
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    if (device.isSource()) {
                        mRemovedSourceDevice = device;
                    }
                    if (device.isSink()) {
                        mRemovedSinkDevice = device;
                    }

                    // Report a disconnection once both the sink and the source side are gone
                    if (mRemovedSourceDevice != null && mRemovedSinkDevice != null) {
                        final BluetoothHeadsetConnectionState state = new BluetoothHeadsetConnectionState(
                                mRemovedSinkDevice,
                                mRemovedSourceDevice,
                                BluetoothHeadsetConnectionState.State.DISCONNECTED,
                                BluetoothHeadsetConnectionState.State.CONNECTED);
                        mHeadsetConnectionState = state;

                        // All four fields are reset, so the next connection must again see both a
                        // sink and a source before it is reported.
                        mSinkDevice = null;
                        mSourceDevice = null;
                        mRemovedSinkDevice = null;
                        mRemovedSourceDevice = null;

                        final Runnable r = () -> mObserver.onEvent(state);
                        if (!mStopped) {
                            mExecutor.execute(Task.create("OsBluetoothHelper: onAudioDevicesRemoved", r));
                        }
                    }
                }
            }
        }
    }
}
