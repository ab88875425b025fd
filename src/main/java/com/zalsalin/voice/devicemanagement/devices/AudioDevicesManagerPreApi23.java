package com.zalsalin.voice.devicemanagement.devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.media.AudioFormat;

import com.zalsalin.voice.devicemanagement.NLog;
import com.zalsalin.voice.devicemanagement.common.BluetoothHeadsetConnectionState;
import com.zalsalin.voice.devicemanagement.common.OsAudioManagerHelperPreApi23;
import com.zalsalin.voice.devicemanagement.common.OsBluetoothHelperPreApi23;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Device manager for API before 23 Marshmallow. The earpiece comes from the telephony feature,
 * the wired headset from plug broadcasts, and Bluetooth headsets from connection broadcasts and
 * the headset profile (for those connected before observing starts). USB audio is not detected.
 */
public class AudioDevicesManagerPreApi23 extends AudioDevicesManagerBase implements AudioDevicesManagerInteface {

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

        if (osAudioManagerHelper.hasEarpiece()) {
            mBuiltInEarpieceDevice = new AudioDeviceInfo()
                    .setName("Built-in earpiece")
                    .setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
                    .setInputId(EARPIECE_INPUT_DEVICE_ID)
                    .setOutputId(EARPIECE_OUTPUT_DEVICE_ID)
                    .setIsActive(false)
                    .setInputChannelLayout(new AudioDeviceInfo.ChannelLayout(1, AudioFormat.CHANNEL_IN_MONO))
                    .setOutputChannelLayout(new AudioDeviceInfo.ChannelLayout(1, AudioFormat.CHANNEL_OUT_MONO));
        }
        mBuiltInSpeakerDevice = new AudioDeviceInfo()
                .setName("Built-in speaker")
                .setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                .setInputId(SPEAKERPHONE_INPUT_DEVICE_ID)
                .setOutputId(SPEAKERPHONE_OUTPUT_DEVICE_ID)
                .setIsActive(false)
                .setInputChannelLayout(new AudioDeviceInfo.ChannelLayout(1, AudioFormat.CHANNEL_IN_MONO))
                .setOutputChannelLayout(new AudioDeviceInfo.ChannelLayout(2, AudioFormat.CHANNEL_OUT_STEREO));

        initFallbackDevice(defaultAudioDevice);

        synchronized (mMutex) {
            setCurrentDevice();
            updateDeviceList();
        }
    }

    /**
     * Besides the base observers, watches the wired headset and Bluetooth headsets (when allowed),
     * then sends the current list.
     */
    @Override
    public void startObserving() {
        super.startObserving();

        if (mOsPermissionHelper.hasBluetoothPermission()) {
            mOsBluetoothHelper.observeBluetoothHeadsetConnectionState(mToken, this::onBluetoothHeadsetConnectionStateChanged, mExecutor);
            mOsBluetoothHelper.observeBluetoothHeadsetProxy(mToken, this::onBluetoothHeadsetProfileChanged, mExecutor);
        }
        mOsAudioManagerHelper.observeWiredHeadsetPlugState(mToken, this::onWiredHeadsetPlugStateChanged, mExecutor);

        List<AudioDeviceInfo> deviceList;
        synchronized (mMutex) {
            if (mDestroyed) {
                return;
            }
            deviceList = updateDeviceList();
            if (deviceList == null) {
                deviceList = mLastDeviceList;
            }
        }
        notifyDeviceList(deviceList);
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

    @Override
    public void stopObserving() {
        super.stopObserving();
    }

    @Override
    public void pauseAudio(AudioRouteDirection audioRouteDirection) {
        super.pauseAudio(audioRouteDirection);
    }

    @Override
    public void resumeAudio(AudioRouteDirection audioRouteDirection) {
        super.resumeAudio(audioRouteDirection);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public List<AudioDeviceInfo> getDevices() {
        return super.getDevices();
    }

    @Override
    public boolean setAudioRoute(int deviceType, Runnable setCallBack, Runnable listenerCallBack) {
        return super.setAudioRoute(deviceType, setCallBack, listenerCallBack);
    }
}
