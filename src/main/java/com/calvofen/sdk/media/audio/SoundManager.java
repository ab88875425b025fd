package com.calvofen.sdk.media.audio;

import android.content.Context;
import android.media.AudioManager;

import androidx.annotation.NonNull;

import com.calvofen.audio2.devices.MediaDevice;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.utils.AudioType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The audio and sound engine behind {@link com.calvofen.sdk.services.AudioService}: media
 * devices and routes, audio focus and the SDK sounds, over the Android {@link AudioManager}.
 */
public class SoundManager {

    /**
     * Receives a value, such as each updated list of media devices.
     */
    public interface Call<T> {
        void apply(T value);
    }

    @NonNull
    private final Context mContext;
    @NonNull
    private final AudioManager mAudioManager;
    private final List<Call<List<MediaDevice>>> mUpdateDevicesCalls = new CopyOnWriteArrayList<>();

    public SoundManager(@NonNull Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * @return false if the call was already registered
     */
    public boolean registerUpdateDevices(@NonNull Call<List<MediaDevice>> call) {
        if (mUpdateDevicesCalls.contains(call)) {
            return false;
        }
        return mUpdateDevicesCalls.add(call);
    }

    /**
     * @return false if the call was not registered
     */
    public boolean unregisterUpdateDevices(@NonNull Call<List<MediaDevice>> call) {
        return mUpdateDevicesCalls.remove(call);
    }

    public void onConferenceDestroyedPush() {
        throw new UnsupportedOperationException();
    }

    @NonNull
    public List<AudioRoute> getAvailableRoutes() {
        throw new UnsupportedOperationException();
    }

    @NonNull
    public AudioRoute currentRoute() {
        throw new UnsupportedOperationException();
    }

    public boolean isNotFiltered(MediaDevice device) {
        throw new UnsupportedOperationException();
    }

    @NonNull
    public Promise<List<MediaDevice>> enumerateDevices() {
        throw new UnsupportedOperationException();
    }

    public boolean connect(MediaDevice device) {
        throw new UnsupportedOperationException();
    }

    public boolean disconnect(MediaDevice device) {
        throw new UnsupportedOperationException();
    }

    public Promise<MediaDevice> current() {
        throw new UnsupportedOperationException();
    }

    public boolean setAudioRoute(@NonNull AudioRoute route) {
        throw new UnsupportedOperationException();
    }

    public void checkOutputRoute() {
        throw new UnsupportedOperationException();
    }

    public void setSpeakerMode(boolean isSpeakerMode) {
        throw new UnsupportedOperationException();
    }

    public boolean isBluetoothHeadsetConnected() {
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("deprecation")
    public boolean isWiredHeadsetOn() {
        return mAudioManager.isWiredHeadsetOn();
    }

    public boolean isSpeakerOn() {
        return mAudioManager.isSpeakerphoneOn();
    }

    public void resetDefaultSoundType() {
        throw new UnsupportedOperationException();
    }

    public void abandonAudioFocusRequest() {
        throw new UnsupportedOperationException();
    }

    public void requestAudioFocus() {
        throw new UnsupportedOperationException();
    }

    public boolean setSound(AudioType audioType, String context, int rawId) {
        throw new UnsupportedOperationException();
    }

    public boolean setSound(AudioType audioType, String context) {
        throw new UnsupportedOperationException();
    }

    public void playSoundType(AudioType type) {
        throw new UnsupportedOperationException();
    }

    public void playSoundType(AudioType type, int voxid) {
        throw new UnsupportedOperationException();
    }

    public void stopSoundType(AudioType type) {
        throw new UnsupportedOperationException();
    }

    public void stopSoundType(AudioType type, int voxid) {
        throw new UnsupportedOperationException();
    }

    public void stop() {
        throw new UnsupportedOperationException();
    }

    public void enable() {
        throw new UnsupportedOperationException();
    }

    public void enableMedia() {
        throw new UnsupportedOperationException();
    }

    public void unsetMediaRoute() {
        throw new UnsupportedOperationException();
    }

    public void setMediaRoute() {
        throw new UnsupportedOperationException();
    }

    public void disable() {
        throw new UnsupportedOperationException();
    }
}
