package com.zalsalin.voice.devicemanagement.devices;

import android.content.Context;
import android.media.AudioFormat;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.zalsalin.voice.devicemanagement.NLog;
import com.zalsalin.voice.devicemanagement.common.OsAudioManagerHelper;
import com.zalsalin.voice.devicemanagement.common.OsBluetoothHelper;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Device manager for API 23 Marshmallow and newer. The built-in, wired and USB devices come from
 * the devices the OS reports, and Bluetooth headsets from the {@link OsBluetoothHelper} device
 * callback.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class AudioDevicesManagerApi23To30 extends AudioDevicesManagerBase implements AudioDevicesManagerInteface {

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

        if (earpiece != null) {
            mBuiltInEarpieceDevice = new AudioDeviceInfo()
                    .setName("Built-in earpiece")
                    .setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
                    .setInputId(EARPIECE_INPUT_DEVICE_ID)
                    .setOutputId(EARPIECE_OUTPUT_DEVICE_ID)
                    .setInputDevice(microphone)
                    .setOutputDevice(earpiece)
                    .setIsActive(false)
                    .setInputChannelLayout(new AudioDeviceInfo.ChannelLayout(1, AudioFormat.CHANNEL_IN_MONO))
                    .setOutputChannelLayout(new AudioDeviceInfo.ChannelLayout(1, AudioFormat.CHANNEL_OUT_MONO));
        }
        // Every device is taken to have a speaker; it is also the last resort of
        // findCurrentAudioRoute.
        mBuiltInSpeakerDevice = new AudioDeviceInfo()
                .setName("Built-in speaker")
                .setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                .setInputId(SPEAKERPHONE_INPUT_DEVICE_ID)
                .setOutputId(SPEAKERPHONE_OUTPUT_DEVICE_ID)
                .setInputDevice(microphone)
                .setOutputDevice(speaker)
                .setIsActive(false)
                .setInputChannelLayout(new AudioDeviceInfo.ChannelLayout(1, AudioFormat.CHANNEL_IN_MONO))
                .setOutputChannelLayout(new AudioDeviceInfo.ChannelLayout(2, AudioFormat.CHANNEL_OUT_STEREO));

        initFallbackDevice(defaultAudioDevice);

        // A first route and active device exist before anything is observed or paused.
        synchronized (mMutex) {
            handleWiredHeadsetPlugState(osAudioManagerHelper.readWiredHeadsetPlugState());
            handleUsbDevice(osAudioManagerHelper.readUsbDevice());
            setCurrentDevice();
            updateDeviceList();
        }
    }

    /**
     * Besides the base observers, watches Bluetooth headsets (when allowed) and wired and USB
     * devices, then sends the current list.
     */
    @Override
    public void startObserving() {
        super.startObserving();

        if (mOsPermissionHelper.hasBluetoothPermission()) {
            mOsBluetoothHelper.observeBluetoothHeadsetConnectionState(mToken, this::onBluetoothHeadsetConnectionStateChanged, mExecutor);
        }
        mOsAudioManagerHelper.observeAudioDevices(mToken, this::onOsAudioDevicesChanged, mExecutor);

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

    private void onOsAudioDevicesChanged() {
        onWiredHeadsetPlugStateChanged(mOsAudioManagerHelper.readWiredHeadsetPlugState());
        onUsbDeviceChanged(mOsAudioManagerHelper.readUsbDevice());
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
