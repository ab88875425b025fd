package com.zalsalin.voice.devicemanagement.devices;

import android.content.Context;
import android.media.AudioFormat;

import androidx.annotation.Nullable;

import com.zalsalin.voice.devicemanagement.NLog;
import com.zalsalin.voice.devicemanagement.common.OsAudioManagerHelperBase;
import com.zalsalin.voice.devicemanagement.common.OsBluetoothHelperBase;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * What the device managers of each API level share: the built-in devices, observing, and the
 * {@link AudioDevicesManagerInteface} that {@link com.zalsalin.voice.devicemanagement.DeviceManagerSupport}
 * calls.
 */
abstract class AudioDevicesManagerCommon extends AudioDevicesManagerBase implements AudioDevicesManagerInteface {

    AudioDevicesManagerCommon(Context context,
                              NLog log,
                              OsAudioManagerHelperBase osAudioManagerHelper,
                              OsBluetoothHelperBase osBluetoothHelper,
                              ScheduledExecutorService executor) {
        super(context, log, osAudioManagerHelper, osBluetoothHelper, executor);
    }

    /**
     * Builds the built-in earpiece (when there is one) and speaker with the given OS devices, then
     * the fallback device. Every device is taken to have a speaker; it is also the last resort of
     * findCurrentAudioRoute.
     */
    protected void initBuiltInDevices(boolean hasEarpiece,
                                      @Nullable android.media.AudioDeviceInfo microphone,
                                      @Nullable android.media.AudioDeviceInfo earpiece,
                                      @Nullable android.media.AudioDeviceInfo speaker,
                                      int defaultAudioDevice) {
        if (hasEarpiece) {
            mBuiltInEarpieceDevice = builtInDevice("Built-in earpiece", AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
                    EARPIECE_INPUT_DEVICE_ID, EARPIECE_OUTPUT_DEVICE_ID, microphone, earpiece,
                    new AudioDeviceInfo.ChannelLayout(1, AudioFormat.CHANNEL_OUT_MONO));
        }
        mBuiltInSpeakerDevice = builtInDevice("Built-in speaker", AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
                SPEAKERPHONE_INPUT_DEVICE_ID, SPEAKERPHONE_OUTPUT_DEVICE_ID, microphone, speaker,
                new AudioDeviceInfo.ChannelLayout(2, AudioFormat.CHANNEL_OUT_STEREO));

        initFallbackDevice(defaultAudioDevice);
    }

    private static AudioDeviceInfo builtInDevice(String name, int type, int inputId, int outputId,
                                                 @Nullable android.media.AudioDeviceInfo inputDevice,
                                                 @Nullable android.media.AudioDeviceInfo outputDevice,
                                                 AudioDeviceInfo.ChannelLayout outputChannelLayout) {
        return new AudioDeviceInfo()
                .setName(name)
                .setType(type)
                .setInputId(inputId)
                .setOutputId(outputId)
                .setInputDevice(inputDevice)
                .setOutputDevice(outputDevice)
                .setIsActive(false)
                .setInputChannelLayout(new AudioDeviceInfo.ChannelLayout(1, AudioFormat.CHANNEL_IN_MONO))
                .setOutputChannelLayout(outputChannelLayout);
    }

    /**
     * Sets a first route and active device, so that they exist before anything is observed or
     * paused.
     */
    protected void initCurrentDevice() {
        synchronized (mMutex) {
            setCurrentDevice();
            updateDeviceList();
        }
    }

    /**
     * Starts the observers of this API level, after those of the base.
     */
    protected abstract void observeDevices();

    /**
     * Besides the base observers, starts those of {@link #observeDevices()}, then sends the current
     * list.
     */
    @Override
    public void startObserving() {
        super.startObserving();

        observeDevices();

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
