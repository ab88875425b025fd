package com.calvofen.sdk.media.audio;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.audio.focus.AudioFocusManagerAsync;
import com.calvofen.audio2.devices.MediaDevice;
import com.calvofen.audio2.devices.description.ConnectionState;
import com.calvofen.audio2.devices.description.DeviceType;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.utils.AudioType;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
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

    // The id under which setSound(AudioType, String) stores a sound, and that playSoundType and
    // stopSoundType without an id use.
    private static final int DEFAULT_SOUND_ID = 0;

    private final CalvofenLogger Logger = new CalvofenLogger(SoundManager.class.getSimpleName());

    @NonNull
    private final Context mContext;
    @NonNull
    private final AudioManager mAudioManager;
    @NonNull
    private final AudioFocusManagerAsync mFocusManager;
    private final List<Call<List<MediaDevice>>> mUpdateDevicesCalls = new CopyOnWriteArrayList<>();
    // One device per kind, kept as the same instance while Android reports it, so that every holder
    // of it sees its states change. NORMAL_MEDIA is always there.
    private final EnumMap<DeviceType, Device> mDevices = new EnumMap<>(DeviceType.class);
    @Nullable
    private Device mConnected;
    private final HashMap<String, Uri> mSounds = new HashMap<>();
    private final HashMap<String, MediaPlayer> mPlayers = new HashMap<>();
    private int mSoundUsage = AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING;

    public SoundManager(@NonNull Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mFocusManager = new AudioFocusManagerAsync(mAudioManager);
        mAudioManager.registerAudioDeviceCallback(new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                refreshDevices();
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                refreshDevices();
            }
        }, new Handler(Looper.getMainLooper()));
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

    /**
     * The conference is gone: its sounds stop.
     */
    public void onConferenceDestroyedPush() {
        stop();
    }

    @NonNull
    public List<AudioRoute> getAvailableRoutes() {
        final List<AudioRoute> routes = new ArrayList<>();
        for (MediaDevice device : refreshDevices()) {
            final AudioRoute route = routeOf(device.deviceType());
            if (null != route) routes.add(route);
        }
        return routes;
    }

    @NonNull
    public AudioRoute currentRoute() {
        if (mAudioManager.isBluetoothScoOn()) return AudioRoute.ROUTE_BLUETOOTH;
        if (mAudioManager.isSpeakerphoneOn()) return AudioRoute.ROUTE_SPEAKER;
        if (isWiredHeadsetOn()) return AudioRoute.ROUTE_HEADSET;
        return AudioRoute.ROUTE_PHONE;
    }

    /**
     * @return true if the device is one of the devices currently listed
     */
    public synchronized boolean isNotFiltered(MediaDevice device) {
        final MediaDevice known = null == device ? null : mDevices.get(device.deviceType());
        return null != known && known.id().equals(device.id());
    }

    @NonNull
    public Promise<List<MediaDevice>> enumerateDevices() {
        return new Promise<List<MediaDevice>>(solver -> solver.resolve(refreshDevices()));
    }

    /**
     * Routes the audio to the device, which must be one of the listed devices.
     */
    public synchronized boolean connect(MediaDevice device) {
        final Device known = null == device ? null : mDevices.get(device.deviceType());
        if (null == known || !known.id().equals(device.id())) {
            return false;
        }
        if (null != mConnected && known != mConnected) {
            mConnected.setStates(ConnectionState.DISCONNECTED, mConnected.platformConnectionState());
        }
        applyRoute(known.deviceType());
        known.setStates(ConnectionState.CONNECTED, ConnectionState.CONNECTED);
        mConnected = known;
        return true;
    }

    /**
     * Takes the audio off the device if it is the connected one: the default route is used.
     */
    public synchronized boolean disconnect(MediaDevice device) {
        if (null == device || null == mConnected || !mConnected.id().equals(device.id())) {
            return false;
        }
        mConnected.setStates(ConnectionState.DISCONNECTED, mConnected.platformConnectionState());
        mConnected = null;
        applyRoute(null);
        return true;
    }

    public Promise<MediaDevice> current() {
        return new Promise<MediaDevice>(solver -> solver.resolve(mConnected));
    }

    /**
     * @return true if the route has changed
     */
    public boolean setAudioRoute(@NonNull AudioRoute route) {
        final AudioRoute before = currentRoute();
        for (MediaDevice device : refreshDevices()) {
            if (route == routeOf(device.deviceType())) {
                return connect(device) && before != currentRoute();
            }
        }
        return false;
    }

    /**
     * Reads the devices again, then applies the route of the connected device once more.
     */
    public void checkOutputRoute() {
        refreshDevices();
        synchronized (this) {
            applyRoute(null == mConnected ? null : mConnected.deviceType());
        }
    }

    /**
     * Connects the loudspeaker, or else a headset or the earpiece.
     */
    public void setSpeakerMode(boolean isSpeakerMode) {
        final EnumMap<DeviceType, MediaDevice> devices = new EnumMap<>(DeviceType.class);
        for (MediaDevice device : refreshDevices()) devices.put(device.deviceType(), device);
        final DeviceType[] order = isSpeakerMode ? new DeviceType[]{DeviceType.EXTERNAL_SPEAKER}
                : new DeviceType[]{DeviceType.BLUETOOTH_HEADSET, DeviceType.WIRED_HEADSET, DeviceType.INTERNAL_SPEAKER};
        for (DeviceType type : order) {
            if (devices.containsKey(type)) {
                connect(devices.get(type));
                return;
            }
        }
    }

    public boolean isBluetoothHeadsetConnected() {
        return isPresent(DeviceType.BLUETOOTH_HEADSET);
    }

    public boolean isWiredHeadsetOn() {
        return isPresent(DeviceType.WIRED_HEADSET);
    }

    public boolean isSpeakerOn() {
        return mAudioManager.isSpeakerphoneOn();
    }

    /**
     * Sounds play again as voice communication signalling, after {@link #enableMedia()}.
     */
    public synchronized void resetDefaultSoundType() {
        mSoundUsage = AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING;
    }

    public void abandonAudioFocusRequest() {
        mFocusManager.abandonAudioFocusRequest();
    }

    public void requestAudioFocus() {
        mFocusManager.requestAudioFocus();
    }

    /**
     * Sets the sound of a type under an id: the file path or uri given, or else the raw resource
     * of that id.
     *
     * @return false if there is no sound to set
     */
    public synchronized boolean setSound(AudioType audioType, String context, int rawId) {
        final Uri uri;
        if (null == audioType) {
            return false;
        } else if (!TextUtils.isEmpty(context)) {
            final Uri parsed = Uri.parse(context);
            uri = null != parsed.getScheme() ? parsed : Uri.fromFile(new File(context));
        } else if (0 != rawId) {
            uri = new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(mContext.getPackageName()).appendPath(String.valueOf(rawId)).build();
        } else {
            return false;
        }
        mSounds.put(key(audioType, rawId), uri);
        return true;
    }

    public boolean setSound(AudioType audioType, String context) {
        return setSound(audioType, context, DEFAULT_SOUND_ID);
    }

    public void playSoundType(AudioType type) {
        playSoundType(type, DEFAULT_SOUND_ID);
    }

    /**
     * Plays the sound set for the type and id, from its start; a ring loops until it is stopped.
     */
    public synchronized void playSoundType(AudioType type, int voxid) {
        final String key = key(type, voxid);
        final Uri uri = mSounds.get(key);
        if (null == uri) {
            Logger.w("playSoundType: no sound set for " + key);
            return;
        }
        stopSoundType(type, voxid);
        final MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(mSoundUsage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            player.setDataSource(mContext, uri);
            player.setLooping(AudioType.RING == type);
            player.setOnPreparedListener(MediaPlayer::start);
            player.setOnCompletionListener(done -> release(key, done));
            player.prepareAsync();
            mPlayers.put(key, player);
        } catch (Exception e) {
            Logger.e("playSoundType: can't play " + uri + " " + e);
            player.release();
        }
    }

    public void stopSoundType(AudioType type) {
        stopSoundType(type, DEFAULT_SOUND_ID);
    }

    public synchronized void stopSoundType(AudioType type, int voxid) {
        final MediaPlayer player = mPlayers.remove(key(type, voxid));
        if (null != player) player.release();
    }

    public synchronized void stop() {
        for (MediaPlayer player : mPlayers.values()) player.release();
        mPlayers.clear();
    }

    /**
     * Audio for a conference: takes the focus and leaves the media route, then tells the device
     * listeners, so that an output is chosen.
     */
    public void enable() {
        mFocusManager.requestAudioFocus();
        synchronized (this) {
            if (null != mConnected && DeviceType.NORMAL_MEDIA == mConnected.deviceType()) {
                mConnected.setStates(ConnectionState.DISCONNECTED, ConnectionState.CONNECTED);
                mConnected = null;
            }
        }
        refreshDevices(true);
    }

    /**
     * Sounds play as media.
     */
    public synchronized void enableMedia() {
        mSoundUsage = AudioAttributes.USAGE_MEDIA;
    }

    public void unsetMediaRoute() {
        if (AudioFocusManagerAsync.enableSetMode) mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    public void setMediaRoute() {
        if (AudioFocusManagerAsync.enableSetMode) mAudioManager.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * Back to the media route, outside of a conference.
     */
    public void disable() {
        final MediaDevice media;
        synchronized (this) {
            media = mDevices.get(DeviceType.NORMAL_MEDIA);
        }
        connect(media);
    }

    @NonNull
    private List<MediaDevice> refreshDevices() {
        return refreshDevices(false);
    }

    // Reads the devices Android reports; the listeners are told if they changed, or always.
    @NonNull
    private List<MediaDevice> refreshDevices(boolean notify) {
        final List<MediaDevice> devices;
        boolean changed = false;
        synchronized (this) {
            final EnumSet<DeviceType> present = EnumSet.of(DeviceType.NORMAL_MEDIA);
            for (AudioDeviceInfo info : mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                final DeviceType type = typeOf(info.getType());
                if (null != type) present.add(type);
            }
            for (DeviceType type : DeviceType.values()) {
                final Device device = mDevices.get(type);
                if (present.contains(type) && null == device) {
                    mDevices.put(type, new Device(type));
                    changed = true;
                } else if (!present.contains(type) && null != device) {
                    mDevices.remove(type);
                    device.setStates(ConnectionState.DISCONNECTED, ConnectionState.DISCONNECTED);
                    if (device == mConnected) mConnected = null;
                    changed = true;
                }
            }
            devices = new ArrayList<>(mDevices.values());
        }
        if (changed || notify) {
            for (Call<List<MediaDevice>> call : mUpdateDevicesCalls) {
                call.apply(new ArrayList<>(devices));
            }
        }
        return devices;
    }

    private boolean isPresent(@NonNull DeviceType type) {
        for (AudioDeviceInfo info : mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (type == typeOf(info.getType())) return true;
        }
        return false;
    }

    // The earpiece, a wired headset and NORMAL_MEDIA all clear the speaker and Bluetooth routes;
    // Android then plays to a wired headset if there is one, else to the earpiece.
    private void applyRoute(@Nullable DeviceType type) {
        final boolean bluetooth = DeviceType.BLUETOOTH_HEADSET == type;
        if (bluetooth != mAudioManager.isBluetoothScoOn()) {
            if (bluetooth) mAudioManager.startBluetoothSco();
            else mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(bluetooth);
        }
        mAudioManager.setSpeakerphoneOn(DeviceType.EXTERNAL_SPEAKER == type);
        if (DeviceType.NORMAL_MEDIA == type) mFocusManager.abandonAudioFocusRequest();
    }

    private synchronized void release(@NonNull String key, @NonNull MediaPlayer player) {
        if (player == mPlayers.get(key)) mPlayers.remove(key);
        player.release();
    }

    @NonNull
    private static String key(AudioType type, int id) {
        return type + "/" + id;
    }

    @Nullable
    private static DeviceType typeOf(int androidType) {
        switch (androidType) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return DeviceType.INTERNAL_SPEAKER;
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return DeviceType.EXTERNAL_SPEAKER;
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return DeviceType.WIRED_HEADSET;
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return DeviceType.BLUETOOTH_HEADSET;
            default:
                return null;
        }
    }

    @Nullable
    private static AudioRoute routeOf(@NonNull DeviceType type) {
        switch (type) {
            case INTERNAL_SPEAKER:
                return AudioRoute.ROUTE_PHONE;
            case EXTERNAL_SPEAKER:
                return AudioRoute.ROUTE_SPEAKER;
            case WIRED_HEADSET:
                return AudioRoute.ROUTE_HEADSET;
            case BLUETOOTH_HEADSET:
                return AudioRoute.ROUTE_BLUETOOTH;
            default:
                return null;
        }
    }

    // A listed device: only this manager changes its states.
    private static final class Device extends MediaDevice {
        Device(@NonNull DeviceType type) {
            super(type.name(), type, ConnectionState.DISCONNECTED, ConnectionState.CONNECTED);
        }

        @Override
        protected void setStates(@NonNull ConnectionState connectionState,
                                 @NonNull ConnectionState platformConnectionState) {
            super.setStates(connectionState, platformConnectionState);
        }
    }
}
