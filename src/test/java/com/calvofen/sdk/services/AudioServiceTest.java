/*
 * Checks AudioService, taken from the SDK singleton, against Robolectric's AudioManager shadow.
 * setUp uses the audio manager of the context the SDK holds, gives it an earpiece and a speaker,
 * and resets the service to speaker mode off and disabled. Tests then add and remove output
 * devices through the shadow and check the device list, update callbacks, automatic and manual
 * output choice, legacy routes, sound playback and audio focus. tearDown disables again and turns
 * the focus mode switch back on, because the service outlives each test.
 */
package com.calvofen.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.calvofen.SdkTestBase.await;
import static com.calvofen.SdkTestBase.waitUntil;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import com.calvofen.CalvofenSDK;
import com.calvofen.SdkTestBase;
import com.calvofen.audio2.devices.MediaDevice;
import com.calvofen.audio2.devices.description.ConnectionState;
import com.calvofen.audio2.devices.description.DeviceType;
import com.calvofen.host.server.ConferenceServer;
import com.calvofen.sdk.media.audio.AudioRoute;
import com.calvofen.sdk.media.audio.SoundManager;
import com.calvofen.sdk.utils.AudioType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private AudioService audio;
    private ShadowAudioManager shadowAudio;
    private AudioManager audioManager;
    private final AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 1);
    private final AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2);
    private final AudioDeviceInfo headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET, 3);
    private final AudioDeviceInfo bluetooth = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, 4);

    // Builder devices all share one port id, and so are equal: each gets its own id here.
    private static AudioDeviceInfo device(int type, int id) {
        AudioDeviceInfo info = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object handle = ReflectionHelpers.getField(ReflectionHelpers.getField(info, "mPort"), "mHandle");
        ReflectionHelpers.setField(handle, "mId", id);
        return info;
    }

    /**
     * Returns the first enumerated device of the type, or null when there is none; await idles the
     * main looper until the enumeration resolves.
     */
    private MediaDevice find(DeviceType type) {
        for (MediaDevice device : await(audio.enumerateDevices())) {
            if (type == device.deviceType()) return device;
        }
        return null;
    }

    @Before
    public void setUp() {
        // The SDK is a process singleton whose first environment wins: the same as SdkTestBase's.
        CalvofenSDK.setEnvironment(RuntimeEnvironment.getApplication(),
                new SdkTestBase.Environment(ConferenceServer.shared().url()));
        audio = CalvofenSDK.audio();
        // The SDK keeps the context it was created with, maybe in an earlier test: use its audio manager.
        Context context = audio.getSdkEnvironmentHolder().getApplicationContext();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        shadowAudio = shadowOf(audioManager);
        // A phone with an earpiece and a loudspeaker, no choice made, out of a conference.
        shadowAudio.setOutputDevices(Arrays.asList(earpiece, speaker));
        // The service reads the new two-device list before speaker mode and disable reset its
        // choice, so each test starts from the same state whatever an earlier test left.
        audio.checkOutputRoute();
        audio.setSpeakerMode(false);
        audio.disable();
    }

    @After
    public void tearDown() {
        audio.disable();
        audio.setAudioFocusSetModeEnabled(true);
    }

    @Test
    public void enumeratesDevicesAndTellsOfChanges() {
        List<DeviceType> types = new ArrayList<>();
        for (MediaDevice device : await(audio.enumerateDevices())) types.add(device.deviceType());
        // Earpiece and speaker map to INTERNAL_SPEAKER and EXTERNAL_SPEAKER after a NORMAL_MEDIA
        // entry, and while disabled NORMAL_MEDIA is the current device.
        assertEquals(Arrays.asList(DeviceType.NORMAL_MEDIA, DeviceType.INTERNAL_SPEAKER, DeviceType.EXTERNAL_SPEAKER), types);
        assertEquals(DeviceType.NORMAL_MEDIA, await(audio.currentMediaDevice()).deviceType());

        List<List<MediaDevice>> updates = new ArrayList<>();
        SoundManager.Call<List<MediaDevice>> call = updates::add;
        // Registering the same callback a second time returns false, and the next device change
        // then calls it exactly once.
        assertTrue(audio.registerUpdateDevices(call));
        assertFalse(audio.registerUpdateDevices(call));
        shadowAudio.addOutputDevice(headset, true);
        assertEquals(1, updates.size());
        // The headset comes fourth, at index 3, after the three entries listed above.
        MediaDevice wired = updates.get(0).get(3);
        assertEquals(DeviceType.WIRED_HEADSET, wired.deviceType());
        assertEquals(ConnectionState.CONNECTED, wired.platformConnectionState());
        // The update also made the automatic choice.
        assertEquals(DeviceType.INTERNAL_SPEAKER, await(audio.currentMediaDevice()).deviceType());

        audio.unregisterUpdateDevices(call);
        // Once unregistered, the callback gets no update for the removal, yet the held MediaDevice
        // is still marked DISCONNECTED and drops out of the list.
        shadowAudio.removeOutputDevice(headset, true);
        assertEquals(1, updates.size());
        assertEquals(ConnectionState.DISCONNECTED, wired.platformConnectionState());
        assertNull(find(DeviceType.WIRED_HEADSET));
    }

    @Test
    public void connectsAutomaticallyOrAsChosenUntilTheChoiceGoes() {
        // enable picks an output: with speaker mode off it is the internal speaker, and the route
        // reads as the phone.
        audio.enable();
        MediaDevice internal = find(DeviceType.INTERNAL_SPEAKER);
        assertSame(internal, await(audio.currentMediaDevice()));
        assertEquals(ConnectionState.CONNECTED, internal.connectionState());
        assertEquals(AudioRoute.ROUTE_PHONE, audio.currentRoute());

        // With speaker mode, the next update picks the loudspeaker.
        audio.setSpeakerMode(true);
        // Any device update runs the choice again; with speaker mode on, adding Bluetooth still
        // selects the external speaker and disconnects the internal one.
        shadowAudio.addOutputDevice(bluetooth, true);
        assertEquals(DeviceType.EXTERNAL_SPEAKER, await(audio.currentMediaDevice()).deviceType());
        assertTrue(audio.isSpeakerOn());
        assertEquals(ConnectionState.DISCONNECTED, internal.connectionState());

        // A manual choice is kept over updates until that device goes.
        shadowAudio.addOutputDevice(headset, true);
        MediaDevice wired = find(DeviceType.WIRED_HEADSET);
        // connect makes the wired headset a manual choice, so removing Bluetooth keeps it. Only
        // its own removal goes back to the automatic choice, here the loudspeaker because speaker
        // mode is still on.
        assertTrue(await(audio.connect(wired)));
        shadowAudio.removeOutputDevice(bluetooth, true);
        assertSame(wired, await(audio.currentMediaDevice()));
        assertEquals(AudioRoute.ROUTE_HEADSET, audio.currentRoute());
        shadowAudio.removeOutputDevice(headset, true);
        assertEquals(ConnectionState.DISCONNECTED, wired.platformConnectionState());
        assertEquals(DeviceType.EXTERNAL_SPEAKER, await(audio.currentMediaDevice()).deviceType());

        // Disconnecting the connected device leaves none, and unknown devices are refused.
        MediaDevice external = find(DeviceType.EXTERNAL_SPEAKER);
        assertTrue(await(audio.disconnect(external)));
        assertEquals(ConnectionState.DISCONNECTED, external.connectionState());
        assertNull(await(audio.currentMediaDevice()));
        assertFalse(audio.isSpeakerOn());
        // A second disconnect and a connect to the removed headset both resolve false;
        // isNotFiltered is false for the removed headset and true for a listed device.
        assertFalse(await(audio.disconnect(external)));
        assertFalse(await(audio.connect(wired)));
        assertFalse(audio.isNotFiltered(wired));
        assertTrue(audio.isNotFiltered(external));
    }

    @Test
    public void legacyRoutes() {
        // Without enable, the headset alone makes ROUTE_HEADSET current; the available routes
        // follow earpiece, speaker, headset.
        shadowAudio.addOutputDevice(headset, true);
        assertEquals(Arrays.asList(AudioRoute.ROUTE_PHONE, AudioRoute.ROUTE_SPEAKER, AudioRoute.ROUTE_HEADSET),
                audio.getAvailableRoutes());
        assertTrue(audio.isWiredHeadsetOn());
        assertFalse(audio.isBluetoothHeadsetConnected());
        assertEquals(AudioRoute.ROUTE_HEADSET, audio.currentRoute());

        assertTrue(audio.setAudioRoute(AudioRoute.ROUTE_SPEAKER));
        assertTrue(audio.isSpeakerOn());
        assertEquals(AudioRoute.ROUTE_SPEAKER, audio.currentRoute());
        // The Bluetooth route is refused while no Bluetooth device exists and accepted once one is
        // added.
        assertFalse(audio.setAudioRoute(AudioRoute.ROUTE_BLUETOOTH));

        shadowAudio.addOutputDevice(bluetooth, true);
        assertTrue(audio.isBluetoothHeadsetConnected());
        assertTrue(audio.setAudioRoute(AudioRoute.ROUTE_BLUETOOTH));
        assertEquals(AudioRoute.ROUTE_BLUETOOTH, audio.currentRoute());
        assertFalse(audio.isSpeakerOn());

        // Speaker mode off goes to the best other device: the Bluetooth headset first.
        audio.setSpeakerMode(true);
        // Turning speaker mode off prefers Bluetooth over the wired headset; with both removed,
        // the route falls back to the earpiece as ROUTE_PHONE.
        assertEquals(AudioRoute.ROUTE_SPEAKER, audio.currentRoute());
        audio.setSpeakerMode(false);
        assertEquals(AudioRoute.ROUTE_BLUETOOTH, audio.currentRoute());
        shadowAudio.removeOutputDevice(bluetooth, true);
        shadowAudio.removeOutputDevice(headset, true);
        assertFalse(audio.isWiredHeadsetOn());
        assertEquals(AudioRoute.ROUTE_PHONE, audio.currentRoute());
    }

    @Test
    public void playsAndStopsTheSoundsSet() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        List<android.media.MediaPlayer> created = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            created.add(player);
            players.add(shadow);
        });
        // Robolectric's MediaPlayer shadow needs media info for a source; here every source gets a
        // 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));

        // A path, or a null path with resource id 7, sets a sound, while an empty path is refused.
        // playSoundType for HANGUP without an id creates no player, while the call with 7 below
        // does.
        assertTrue(audio.setSound(AudioType.RING, "/sdcard/ring.mp3"));
        assertTrue(audio.setSound(AudioType.HANGUP, null, 7));
        assertFalse(audio.setSound(AudioType.HANGUP, ""));
        audio.playSoundType(AudioType.HANGUP);
        assertTrue(players.isEmpty());

        audio.playSoundType(AudioType.RING).playSoundType(AudioType.HANGUP, 7);
        // Idling the main looper lets the playback requested above run before the players are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, players.size());
        ShadowMediaPlayer ring = players.get(0);
        ShadowMediaPlayer hangup = players.get(1);
        // A path becomes a file uri, and a resource id becomes an android.resource uri under the
        // app package.
        assertEquals("file:///sdcard/ring.mp3", ring.getSourceUri().toString());
        assertEquals("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/7",
                hangup.getSourceUri().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, ring.getState());
        // The RING player loops; stopSoundType ends only that player, and stop ends the remaining
        // one.
        assertTrue(created.get(0).isLooping());

        audio.stopSoundType(AudioType.RING);
        assertEquals(ShadowMediaPlayer.State.END, ring.getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, hangup.getState());
        audio.stop();
        assertEquals(ShadowMediaPlayer.State.END, hangup.getState());
        // The create listener is static in the shadow, so it is cleared to keep it out of later
        // tests.
        ShadowMediaPlayer.setCreateListener(null);
    }

    @Test
    public void focusEnableAndDisable() {
        audio.requestAudioFocus();
        // The mode is checked through waitUntil, which idles the main looper until the change
        // shows.
        waitUntil("the communication mode", () -> audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION);
        assertNotNull(shadowAudio.getLastAudioFocusRequest().audioFocusRequest);
        audio.abandonAudioFocusRequest();
        waitUntil("the normal mode", () -> audioManager.getMode() == AudioManager.MODE_NORMAL);
        // Abandoning hands back the same AudioFocusRequest object that was requested.
        assertSame(shadowAudio.getLastAudioFocusRequest().audioFocusRequest,
                shadowAudio.getLastAbandonedAudioFocusRequest());

        // Without the mode switch, the focus is still requested but the mode is left alone.
        audio.setAudioFocusSetModeEnabled(false);
        // The mode stays normal here and cannot show the new request, so the wait compares the
        // last request by reference.
        Object last = shadowAudio.getLastAudioFocusRequest();
        audio.requestAudioFocus();
        waitUntil("the focus request", () -> last != shadowAudio.getLastAudioFocusRequest());
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        audio.setAudioFocusSetModeEnabled(true);

        // enable takes the focus and picks an output; disable goes back to the media route.
        audio.enable();
        // enable picks the internal speaker because setUp turned speaker mode off; disable after
        // speaker mode on returns to NORMAL_MEDIA with the speaker off.
        assertEquals(DeviceType.INTERNAL_SPEAKER, await(audio.currentMediaDevice()).deviceType());
        waitUntil("the communication mode", () -> audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION);
        audio.setSpeakerMode(true);
        audio.disable();
        assertEquals(DeviceType.NORMAL_MEDIA, await(audio.currentMediaDevice()).deviceType());
        assertFalse(audio.isSpeakerOn());
        waitUntil("the normal mode", () -> audioManager.getMode() == AudioManager.MODE_NORMAL);
    }
}
