/*
 * The constructor finds the built-in microphone, earpiece and speaker among the OS devices and
 * builds the built-in devices from them. Then, under mMutex, it applies the current wired and USB
 * state and sets the first current device before anything is observed. observeDevices registers
 * callbacks on mExecutor. Every OS device change rereads both the wired and the USB state.
 */
package com.zalsalin.voice.devicemanagement.devices;

import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.zalsalin.voice.devicemanagement.NLog;
import com.zalsalin.voice.devicemanagement.common.OsAudioManagerHelper;
import com.zalsalin.voice.devicemanagement.common.OsBluetoothHelper;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Device manager for API 23 Marshmallow and newer. The built-in, wired and USB devices come from
 * the devices the OS reports, and Bluetooth headsets from the {@link OsBluetoothHelper} device
 * callback.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class AudioDevicesManagerApi23To30 extends AudioDevicesManagerCommon {

    private final OsAudioManagerHelper mOsAudioManagerHelper;
    private final OsBluetoothHelper mOsBluetoothHelper;

    public AudioDevicesManagerApi23To30(Context context,
                                        NLog log,
                                        OsAudioManagerHelper osAudioManagerHelper,
                                        OsBluetoothHelper osBluetoothHelper,
                                        int defaultAudioDevice,
                                        ScheduledExecutorService executor) {
        super(context, log, osAudioManagerHelper, osBluetoothHelper, executor);
        mOsAudioManagerHelper = osAudioManagerHelper;
        mOsBluetoothHelper = osBluetoothHelper;

        final android.media.AudioDeviceInfo microphone =
                osAudioManagerHelper.findDevice(android.media.AudioDeviceInfo.TYPE_BUILTIN_MIC, false);
        final android.media.AudioDeviceInfo earpiece =
                osAudioManagerHelper.findDevice(android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, true);
        final android.media.AudioDeviceInfo speaker =
                osAudioManagerHelper.findDevice(android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, true);
        // Whether there is an earpiece depends only on the OS reporting one; when none is found,
        // only the speaker is built.
        initBuiltInDevices(earpiece != null, microphone, earpiece, speaker, defaultAudioDevice);

        // Wired and USB state are applied before initCurrentDevice so that the first device can
        // take them into account. The lock keeps the three steps together against other code
        // locking mMutex.
        synchronized (mMutex) {
            handleWiredHeadsetPlugState(osAudioManagerHelper.readWiredHeadsetPlugState());
            handleUsbDevice(osAudioManagerHelper.readUsbDevice());
            initCurrentDevice();
        }
    }

    /**
     * Watches Bluetooth headsets (when allowed) and wired and USB devices.
     */
    @Override
    protected void observeDevices() {
        // Without Bluetooth permission no headset callback is registered, so no Bluetooth headset
        // is reported; wired and USB changes still are.
        if (mOsPermissionHelper.hasBluetoothPermission()) {
            mOsBluetoothHelper.observeBluetoothHeadsetConnectionState(mToken, this::onBluetoothHeadsetConnectionStateChanged, mExecutor);
        }
        mOsAudioManagerHelper.observeAudioDevices(mToken, this::onOsAudioDevicesChanged, mExecutor);
    }

    /**
     * The callback carries no detail of what changed, so both states are reread on every call.
     */
    private void onOsAudioDevicesChanged() {
        onWiredHeadsetPlugStateChanged(mOsAudioManagerHelper.readWiredHeadsetPlugState());
        onUsbDeviceChanged(mOsAudioManagerHelper.readUsbDevice());
    }
}
