package com.zalsalin.voice.devicemanagement.devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;

import com.zalsalin.voice.devicemanagement.NLog;
import com.zalsalin.voice.devicemanagement.common.BluetoothHeadsetConnectionState;
import com.zalsalin.voice.devicemanagement.common.OsAudioManagerHelperPreApi23;
import com.zalsalin.voice.devicemanagement.common.OsBluetoothHelperPreApi23;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Device manager for API before 23 Marshmallow. The earpiece comes from the telephony feature,
 * the wired headset from plug broadcasts, and Bluetooth headsets from connection broadcasts and
 * the headset profile (for those connected before observing starts). USB audio is not detected.
 */
public class AudioDevicesManagerPreApi23 extends AudioDevicesManagerCommon {

    private final OsAudioManagerHelperPreApi23 mOsAudioManagerHelper;
    private final OsBluetoothHelperPreApi23 mOsBluetoothHelper;

    public AudioDevicesManagerPreApi23(Context context,
                                       NLog log,
                                       OsAudioManagerHelperPreApi23 osAudioManagerHelper,
                                       OsBluetoothHelperPreApi23 osBluetoothHelper,
                                       int defaultAudioDevice,
                                       ScheduledExecutorService executor) {
        super(context, log, osAudioManagerHelper, osBluetoothHelper, executor);
        mOsAudioManagerHelper = osAudioManagerHelper;
        mOsBluetoothHelper = osBluetoothHelper;

        // No OS devices before API 23.
        initBuiltInDevices(osAudioManagerHelper.hasEarpiece(), null, null, null, defaultAudioDevice);
        initCurrentDevice();
    }

    /**
     * Watches the wired headset and Bluetooth headsets (when allowed).
     */
    @Override
    protected void observeDevices() {
        if (mOsPermissionHelper.hasBluetoothPermission()) {
            mOsBluetoothHelper.observeBluetoothHeadsetConnectionState(mToken, this::onBluetoothHeadsetConnectionStateChanged, mExecutor);
            mOsBluetoothHelper.observeBluetoothHeadsetProxy(mToken, this::onBluetoothHeadsetProfileChanged, mExecutor);
        }
        mOsAudioManagerHelper.observeWiredHeadsetPlugState(mToken, this::onWiredHeadsetPlugStateChanged, mExecutor);
    }

    /**
     * A headset already connected when the profile becomes available is reported as connected.
     */
    private void onBluetoothHeadsetProfileChanged(BluetoothHeadset headset) {
        mBluetoothHeadsetProfile = headset;
        if (headset == null) {
            return;
        }
        for (BluetoothDevice device : headset.getConnectedDevices()) {
            onBluetoothHeadsetConnectionStateChanged(new BluetoothHeadsetConnectionState(device,
                    BluetoothHeadsetConnectionState.State.CONNECTED,
                    BluetoothHeadsetConnectionState.State.DISCONNECTED));
            break;
        }
    }
}
