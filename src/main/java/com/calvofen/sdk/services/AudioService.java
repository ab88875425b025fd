package com.calvofen.sdk.services;

import android.content.Context;

import androidx.annotation.NonNull;

import com.calvofen.CalvofenSDK;
import com.calvofen.audio.focus.AudioFocusManagerAsync;
import com.calvofen.audio2.devices.MediaDevice;
import com.calvofen.audio2.devices.description.ConnectionState;
import com.calvofen.audio2.devices.description.DeviceType;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.docs.AnnotationService;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.docs.Metadata;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.json.ConferenceDestroyedPush;
import com.calvofen.sdk.json.ConferenceEnded;
import com.calvofen.sdk.media.audio.AudioRoute;
import com.calvofen.sdk.media.audio.SoundManager;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.sdk.utils.AudioType;
import com.calvofen.sdk.utils.AudioUtils;
import com.calvofen.sdk.utils.Map;
import com.calvofen.sdk.utils.Opt;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.webrtc.voiceengine.WebRtcAudioUtils;

/**
 * AudioService allows to setup the parameters of the audio part
 * of the SDK. Handles the different audio routes
 */
@AnnotationService(
        service = AnnotationServiceType.AudioService,
        slug = "android-client-sdk-audioservice",
        metadata = {
                @Metadata(key = "title", value = "Audio Service for Android | Video SDK | " +
                        "Dolby.io"),
                @Metadata(key = "description", value = "Explore the audio service options for our " +
                        "Communications APIs to see how you can utilize them to streamline your " +
                        "apps " +
                        "and services."),
        })
public class AudioService extends AbstractCalvofenService {
    private final static String TAG = "AudioService";

    // Shared by every AudioService instance and created at most once per process, so the context
    // of the first creation is the one kept.
    static SoundManager sSoundManager = null;
    private MediaDevice manuallySelectedDevice = null;

    @Deprecated
    private Boolean speakerMode = null;

    // Returns null until preInitSounds or the constructor has run.
    public static SoundManager getSoundManager() {
        return sSoundManager;
    }

    // Returns true only when this call created the manager; later calls keep the existing one and
    // ignore the given context.
    public static boolean preInitSounds(Context context) {
        if (null == sSoundManager) {
            sSoundManager = new SoundManager(context);

            return true;
        }
        return false;
    }

    public AudioService(SdkEnvironmentHolder environment) {
        super(environment);

        // Must run before the registration below, which dereferences sSoundManager.
        preInitSounds(environment.getApplicationContext());

        // Every device-list update goes through tryConnectFirst, which re-picks an output unless
        // the user chose one.
        sSoundManager.registerUpdateDevices(this::tryConnectFirst);
        registerEventBus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@NonNull ConferenceStatusUpdatedEvent status) {
        // Each join switches the WebRTC echo canceler and noise suppressor back on, undoing any
        // earlier enableAec(false) or enableNoiseSuppressor(false).
        if (ConferenceStatus.JOINING.equals(status.state)) {
            //enable default behavior for WebRTC AEC & NS
            enableAec(true);
            enableNoiseSuppressor(true);
        }
    }

    // Clearing the manual choice lets the next conference auto-select its output again.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@NonNull ConferenceEnded status) {
        //removing manually set device
        manuallySelectedDevice = null;
        sSoundManager.onConferenceDestroyedPush();
    }

    // Same reset as for ConferenceEnded, so either event alone restores automatic selection.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@NonNull ConferenceDestroyedPush status) {
        //removing manually set device
        manuallySelectedDevice = null;
        sSoundManager.onConferenceDestroyedPush();
    }

    /**
     * @return the valid audio routes
     * @deprecated Use {@link #enumerateDevices()}.
     */
    @Deprecated()
    @NonNull
    public List<AudioRoute> getAvailableRoutes() {
        return sSoundManager.getAvailableRoutes();
    }

    /**
     * @return the current audio route
     * @deprecated To get the current output/input
     * devices, use {@link #currentMediaDevice()} or
     * {@link ConferenceService#currentMediaDevices()}.
     * To set the current output/input devices, use {@link #connect(MediaDevice)} or
     * {@link ConferenceService#set(MediaDevice, List)}
     */
    @Deprecated()
    @NonNull
    public AudioRoute currentRoute() {
        return sSoundManager.currentRoute();
    }

    public boolean registerUpdateDevices(@NonNull SoundManager.Call<List<MediaDevice>> call) {
        return sSoundManager.registerUpdateDevices(call);
    }

    public void unregisterUpdateDevices(@NonNull SoundManager.Call<List<MediaDevice>> call) {
        sSoundManager.unregisterUpdateDevices(call);
    }

    @Deprecated()
    public boolean isNotFiltered(MediaDevice device) {
        return sSoundManager.isNotFiltered(device);
    }

    /**
     * @return the current list of available input/output audio devices
     */
    @NonNull
    public Promise<List<MediaDevice>> enumerateDevices() {
        return sSoundManager.enumerateDevices();
    }

    /**
     * Connect provided audio device to the conference
     *
     * @param device the device to connect
     * @return a promise with a success if the device has been connected
     */
    public Promise<Boolean> connect(MediaDevice device) {
        return new Promise<Boolean>(solver -> {
            // The device is recorded as the manual choice before connecting, and it stays recorded
            // even if connect resolves false. This stops tryConnectFirst from overriding it.
            manuallySelectedDevice = device;
            solver.resolve(sSoundManager.connect(device));
        });
    }

    /**
     * Disconnect provided audio device from the conference
     *
     * @param device the device to disconnect
     * @return a promise with a success if the device has been disconnected
     */
    public Promise<Boolean> disconnect(MediaDevice device) {
        return new Promise<Boolean>(solver -> {
            //removing it from being tracked
            if (Opt.of(manuallySelectedDevice)
                    .then(MediaDevice::id).or("").equals(device.id())) {
                manuallySelectedDevice = null;
            }

            solver.resolve(sSoundManager.disconnect(device));
        });
    }


    /**
     * @param route the new audio route to be set
     * @return true if the route has changed
     * @deprecated Use {@link ConferenceService#set(MediaDevice, List)}.
     */
    @Deprecated()
    public boolean setAudioRoute(@NonNull AudioRoute route) {
        boolean changed = sSoundManager.setAudioRoute(route);
        // Sensors are updated after the change so they see the new route.
        CalvofenSDK.sensors().updateSensors(currentRoute());
        return changed;
    }

    /**
     * @return the current audio service
     */
    @NonNull
    public AudioService checkOutputRoute() {
        sSoundManager.checkOutputRoute();
        return this;
    }

    /**
     * @deprecated Use {@link #connect(MediaDevice)}.
     */
    @Deprecated()
    public void setSpeakerMode(boolean isSpeakerMode) {
        // Stored so that later device updates in tryConnectFirst prefer the external speaker when
        // true.
        this.speakerMode = isSpeakerMode;
        sSoundManager.setSpeakerMode(isSpeakerMode);
        CalvofenSDK.sensors().updateSensors(currentRoute());
    }

    /**
     * @return true if a bluetooth headset is connected
     * @deprecated Use
     * {@link #enumerateDevices()} and check the list returned for
     * devices among which {@link DeviceType#BLUETOOTH_HEADSET} is present.
     */
    @Deprecated()
    public boolean isBluetoothHeadsetConnected() {
        return sSoundManager.isBluetoothHeadsetConnected();
    }

    /**
     * @return true if a wired headset is connected
     * @deprecated Use {@link #enumerateDevices()} and
     * check the list returned for devices among which {@link DeviceType#WIRED_HEADSET} is present.
     */
    @Deprecated()
    public boolean isWiredHeadsetOn() {
        return sSoundManager.isWiredHeadsetOn();
    }

    /**
     * @return true if the speaker is on
     * @deprecated Use {@link #enumerateDevices()}  and
     * check the list returned for devices among which {@link DeviceType#INTERNAL_SPEAKER} or
     * {@link DeviceType#EXTERNAL_SPEAKER} is present.
     */
    @Deprecated()
    public boolean isSpeakerOn() {
        return sSoundManager.isSpeakerOn();
    }

    @Deprecated()
    @NonNull
    public AudioService resetDefaultSoundType() {
        sSoundManager.resetDefaultSoundType();
        return this;
    }

    /**
     * Abandon the audio focus previously acquired
     *
     * @return the current audio service
     */
    @NonNull
    public AudioService abandonAudioFocusRequest() {
        sSoundManager.abandonAudioFocusRequest();
        return this;
    }

    /**
     * @return the current audio service
     */
    @NonNull
    public AudioService requestAudioFocus() {
        sSoundManager.requestAudioFocus();
        return this;
    }

    /**
     * Assign the sound given a specified audio type and resource id
     *
     * @param audioType the audio type
     * @param context   the sound to assign
     * @param rawId     the audio resource
     * @return the result given by the sound manager
     */
    public boolean setSound(AudioType audioType, String context, int rawId) {
        return sSoundManager.setSound(audioType, context, rawId);
    }

    public boolean setSound(AudioType audioType, String context) {
        return sSoundManager.setSound(audioType, context);
    }

    /**
     * @param type the audio type to play
     * @return the current audio service
     */
    @NonNull
    public AudioService playSoundType(AudioType type) {
        sSoundManager.playSoundType(type);
        return this;
    }

    /**
     * Utility method. Play a audio type given a specific audio id
     *
     * @param type  the audio type to play
     * @param voxid the audio id corresponding to the constructed sound
     * @return the current audio service
     * @see #setSound(AudioType, String, int)
     */
    @NonNull
    public AudioService playSoundType(AudioType type, int voxid) {
        sSoundManager.playSoundType(type, voxid);
        return this;
    }

    /**
     * Stop a specified audio type previously played
     *
     * @param type the audio type to stop
     * @return the current audio service
     */
    @NonNull
    public AudioService stopSoundType(AudioType type) {
        sSoundManager.stopSoundType(type);
        return this;
    }

    /**
     * Utility method. Stop a specified audio type previously played
     *
     * @param type  the audio type to stop
     * @param voxid the audio id corresponding to the type specified
     * @return the current audio service
     * @see #stopSoundType(AudioType)
     * @see #setSound(AudioType, String, int)
     */
    @NonNull
    public AudioService stopSoundType(AudioType type, int voxid) {
        sSoundManager.stopSoundType(type, voxid);
        return this;
    }

    /**
     * Ask to stop all the sound sources
     *
     * @return the current audio service
     */
    @NonNull
    public AudioService stop() {
        sSoundManager.stop();
        return this;
    }

    @NonNull
    public AudioService enable() {
        sSoundManager.enable();
        return this;
    }

    @Deprecated()
    @NonNull
    public AudioService enableMedia() {
        sSoundManager.enableMedia();
        return this;
    }

    @Deprecated()
    @NonNull
    public AudioService unsetMediaRoute() {
        sSoundManager.unsetMediaRoute();
        return this;
    }

    @Deprecated()
    @NonNull
    public AudioService setMediaRoute() {
        sSoundManager.setMediaRoute();
        return this;
    }

    @NonNull
    public AudioService disable() {
        // The manual choice is dropped first, so device updates after re-enabling pick an output
        // automatically.
        manuallySelectedDevice = null;
        sSoundManager.disable();
        stop();
        return this;
    }

    @Deprecated()
    public boolean enableAec(boolean enable) {
        // The flag turns the WebRTC-based echo canceler on or off; the result is always true.
        WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(enable);
        return true;
    }

    @Deprecated()
    public boolean enableNoiseSuppressor(boolean enable) {
        // The flag turns the WebRTC-based noise suppressor on or off; the result is always true.
        WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(enable);
        return true;
    }

    @Deprecated()
    public void checkDevicesToConnectOnConference(boolean enableSpeaker) {
        // Also feeds the speaker preference that tryConnectFirst uses on later device updates.
        speakerMode = enableSpeaker;

        AudioUtils.checkDevicesToConnectOnConference(CalvofenSDK.conference(),
                CalvofenSDK.sensors(),
                this,
                sSoundManager,
                enableSpeaker);
    }

    public Promise<MediaDevice> currentMediaDevice() {
        return sSoundManager.current();
    }

    /**
     * Enables or disables the audio mode changes applied by the audio focus manager.
     *
     * @param enableSetMode true to let the SDK set the audio mode
     */
    void setAudioFocusSetModeEnabled(boolean enableSetMode) {
        // The flag is static, so this affects every focus manager in the process, not just this
        // service.
        AudioFocusManagerAsync.enableSetMode = enableSetMode;
    }

    // Auto-selects an output from the updated list, but only when no manual choice is still alive.
    private void tryConnectFirst(List<MediaDevice> devices) {
        //check the current manually set device
        if (hasManuallySelectedDevice()) {
            //a disconnecting or disconnected device resets the manual selection
            if (ConnectionState.DISCONNECTED.equals(
                    manuallySelectedDevice.platformConnectionState())
                    | ConnectionState.DISCONNECTING.equals(
                    manuallySelectedDevice.platformConnectionState())
                    | ConnectionState.DISCONNECTED.equals(manuallySelectedDevice.connectionState())
                    | ConnectionState.DISCONNECTING.equals(manuallySelectedDevice.connectionState())
            ) {
                // The non-short-circuit checks read both the platform state and the SDK state;
                // either one reporting disconnected or disconnecting drops the manual choice.
                manuallySelectedDevice = null;
            }
        }

        if (!hasManuallySelectedDevice()) {
            // A null speakerMode counts as false, so the internal speaker is preferred unless
            // speaker mode was set to true.
            DeviceType expectedType = Boolean.TRUE.equals(speakerMode)
                    ? DeviceType.EXTERNAL_SPEAKER : DeviceType.INTERNAL_SPEAKER;

            MediaDevice device = Map.find(devices, it -> expectedType.equals(it.deviceType()));

            // Falls back to the internal speaker when the preferred type is absent; the device can
            // still be null if the list has neither.
            if (null == device) {
                device = Map.find(devices, it -> DeviceType.INTERNAL_SPEAKER.equals(
                        it.deviceType()));
            }

            AudioUtils.tryConnectFirst(CalvofenSDK.conference(),
                    CalvofenSDK.sensors(),
                    this,
                    sSoundManager,
                    devices,
                    device);
        }
    }

    private boolean hasManuallySelectedDevice() {
        return manuallySelectedDevice != null;
    }
}
