package com.calvofen.sdk.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.audio2.devices.MediaDevice;
import com.calvofen.audio2.devices.description.ConnectionState;
import com.calvofen.audio2.devices.description.DeviceType;
import com.calvofen.sdk.media.audio.SoundManager;
import com.calvofen.sdk.services.AudioService;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.SensorsService;

import java.util.List;

/**
 * Automatic audio device selection for conferences.
 */
public final class AudioUtils {

    private AudioUtils() {
    }

    /**
     * Applies the speaker preference, then updates the sensors for the resulting route.
     */
    public static void checkDevicesToConnectOnConference(@Nullable ConferenceService conference,
                                                         @NonNull SensorsService sensors,
                                                         @NonNull AudioService audio,
                                                         @NonNull SoundManager soundManager,
                                                         boolean enableSpeaker) {
        soundManager.setSpeakerMode(enableSpeaker);
        sensors.updateSensors(soundManager.currentRoute());
    }

    /**
     * Connects the preferred device, or the first of the list other than the media route when
     * there is none, unless it is already connected, then updates the sensors for the resulting route.
     *
     * @return true if a device was connected
     */
    public static boolean tryConnectFirst(@Nullable ConferenceService conference,
                                          @NonNull SensorsService sensors,
                                          @NonNull AudioService audio,
                                          @NonNull SoundManager soundManager,
                                          @NonNull List<MediaDevice> devices,
                                          @Nullable MediaDevice device) {
        final MediaDevice target = device != null ? device
                : Map.find(devices, it -> !DeviceType.NORMAL_MEDIA.equals(it.deviceType()));
        if (target == null || ConnectionState.CONNECTED.equals(target.connectionState())) {
            return false;
        }
        final boolean connected = soundManager.connect(target);
        sensors.updateSensors(soundManager.currentRoute());
        return connected;
    }
}
