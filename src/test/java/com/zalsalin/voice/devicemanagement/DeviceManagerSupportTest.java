/*
 * Exercises the audio device manager under Robolectric the way its native owner would. Each test
 * creates a manager with a fresh handle through create, which records it so tearDown can destroy
 * it. The test then drives start, stop, routing, pause, mode and volume calls while faking device
 * changes on the shadow AudioManager. Results are read back from the callbacks that
 * ShadowDeviceManagerSupport records per handle, through received and lastList, and from
 * AudioManager state such as the speakerphone flag. Reports that arrive asynchronously are awaited
 * with waitUntil before asserting.
 */
package com.zalsalin.voice.devicemanagement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.calvofen.SdkTestBase.waitUntil;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.zalsalin.voice.devicemanagement.ShadowDeviceManagerSupport.Received;
import com.zalsalin.voice.devicemanagement.devices.AudioDeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Drives DeviceManagerSupport as the native engine does: created with a handle, called through its
 * public API, its callbacks read from {@link ShadowDeviceManagerSupport}.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerSupportTest {

    /**
     * Static and shared by the whole run, so every manager created in any test gets a distinct key
     * into the shadow's per-handle records; the first create yields 9001.
     */
    private static final AtomicLong sHandles = new AtomicLong(9000);

    private final Application mContext = RuntimeEnvironment.getApplication();
    private final AudioManager mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    private final ShadowAudioManager mShadowAudioManager = shadowOf(mAudioManager);
    /**
     * Every manager made by create, destroyed in tearDown so no observer outlives its test.
     */
    private final List<DeviceManagerSupport> mCreated = new ArrayList<>();
    /**
     * The headset's mic and output are kept as fields so that plugWiredHeadset(false) removes the
     * very objects it added; both have the wired headset type, one used as input and one as
     * output.
     */
    private final android.media.AudioDeviceInfo mHeadsetMic = device(android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET);
    private final android.media.AudioDeviceInfo mHeadset = device(android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET);
    /**
     * Handle of the latest create; received reads only its records, so in a test with two managers
     * it follows the second.
     */
    private long mHandle;

    @Before
    public void setUp() {
        // The app declares what the library asks for (hasAllDeclaredPermissions).
        shadowOf(mContext).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        // Granted as the package manager reports it too.
        PackageInfo info = shadowOf(mContext.getPackageManager()).getInternalMutablePackageInfo(mContext.getPackageName());
        // requestedPermissions and requestedPermissionsFlags are parallel arrays: the flag at
        // index i applies to the permission at index i.
        info.requestedPermissions = new String[]{Manifest.permission.BLUETOOTH_CONNECT};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        // Outputs are earpiece then speaker; the first test expects the reported types in this
        // order, [1, 2].
        mShadowAudioManager.setOutputDevices(Arrays.asList(
                device(android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE),
                device(android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)));
        mShadowAudioManager.setInputDevices(Arrays.asList(device(android.media.AudioDeviceInfo.TYPE_BUILTIN_MIC)));
    }

    @After
    public void tearDown() {
        // Includes managers a test already destroyed itself, so destroy is reached twice for
        // those.
        for (DeviceManagerSupport dms : mCreated) {
            dms.destroy();
        }
    }

    private static android.media.AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    /**
     * defaultAudioDevice is passed straight through; the tests use 0, which leaves the earpiece
     * (type 1) as fallback, and 2, which starts on the speaker.
     */
    private DeviceManagerSupport create(int defaultAudioDevice) throws Exception {
        mHandle = sHandles.incrementAndGet();
        DeviceManagerSupport dms = new DeviceManagerSupport(mContext, mHandle, defaultAudioDevice);
        mCreated.add(dms);
        return dms;
    }

    private Received received() {
        return ShadowDeviceManagerSupport.received(mHandle);
    }

    private static int[] types(AudioDeviceInfo[] devices) {
        return Arrays.stream(devices).mapToInt(AudioDeviceInfo::type).toArray();
    }

    private static int activeType(AudioDeviceInfo[] devices) {
        // Returns -1 when no device is marked active.
        return Arrays.stream(devices).filter(AudioDeviceInfo::isActive).mapToInt(AudioDeviceInfo::type).findFirst().orElse(-1);
    }

    private AudioDeviceInfo[] lastList() {
        List<AudioDeviceInfo[]> lists = received().deviceLists;
        // The latest list the manager reported, or an empty array before its first report.
        return lists.isEmpty() ? new AudioDeviceInfo[0] : lists.get(lists.size() - 1);
    }

    private void plugWiredHeadset(boolean plugged) {
        if (plugged) {
            // The input is added without notifying device callbacks and the output with
            // notification, so one plug gives one callback round.
            mShadowAudioManager.addInputDevice(mHeadsetMic, false);
            mShadowAudioManager.addOutputDevice(mHeadset, true);
        } else {
            // Removes the same instances with the same flags, mirroring the plug.
            mShadowAudioManager.removeInputDevice(mHeadsetMic, false);
            mShadowAudioManager.removeOutputDevice(mHeadset, true);
        }
    }

    /** A Bluetooth headset: its SCO source (AudioPort role 1) and sink (role 2). */
    private void addBluetoothHeadset() {
        // Role 1 is the source and role 2 the sink, so one SCO device goes to the inputs and one
        // to the outputs.
        for (int role = 1; role <= 2; role++) {
            android.media.AudioDeviceInfo sco = device(android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
            // Sets the role on the device's underlying port by reflection, since both devices are
            // otherwise built the same way.
            ReflectionHelpers.setField(ReflectionHelpers.getField(sco, "mPort"), "mRole", role);
            if (role == 1) mShadowAudioManager.addInputDevice(sco, true);
            else mShadowAudioManager.addOutputDevice(sco, true);
        }
    }

    @Test
    public void startListsSpeakerAndEarpieceThenAPluggedHeadsetFirst() throws Exception {
        DeviceManagerSupport dms = create(0);
        dms.start();

        AudioDeviceInfo[] devices = dms.getAudioDevices();
        // With default 0 the earpiece comes first and is active.
        assertArrayEquals(new int[]{1, 2}, types(devices));
        assertEquals(1, activeType(devices));

        plugWiredHeadset(true);
        // The headset arrives through a callback, so the test waits until type 3 heads the
        // reported list; the earpiece is then dropped and the headset is active.
        waitUntil("the headset", () -> types(lastList())[0] == 3);
        assertArrayEquals(new int[]{3, 2}, types(lastList()));
        assertEquals(3, activeType(lastList()));
    }

    @Test
    public void setAudioRouteMovesToTheSpeakerBetweenBeforeAndAfter() throws Exception {
        DeviceManagerSupport dms = create(0);
        dms.start();
        // Clears what start recorded, so only the calls made by setAudioRoute are counted.
        received().calls.clear();

        assertTrue(dms.setAudioRoute(2));
        // One route change records "before", then "after", then exactly one new device list.
        assertEquals(Arrays.asList("before", "after", "list"), received().calls);
        assertEquals(2, activeType(lastList()));
        assertTrue(mAudioManager.isSpeakerphoneOn());

        // Already current, absent (Bluetooth) or unknown: nothing happens.
        assertFalse(dms.setAudioRoute(2));
        assertFalse(dms.setAudioRoute(7));
        assertFalse(dms.setAudioRoute(42));
        // The count stays at three: none of the refused calls recorded anything.
        assertEquals(3, received().calls.size());
    }

    @Test
    public void fallbackDevice() throws Exception {
        DeviceManagerSupport dms = create(0);
        // With default 0 the fallback is the earpiece, 1; setting 0 again at the end restores
        // that.
        assertEquals(1, dms.getFallbackDevice());
        assertTrue(dms.setFallbackDevice(2));
        assertEquals(2, dms.getFallbackDevice());
        assertTrue(dms.setFallbackDevice(0));
        assertEquals(1, dms.getFallbackDevice());
    }

    @Test
    public void fallbackToSpeakerphoneReplacesTheEarpieceAndNeedsNoEarpiece() throws Exception {
        // Default 2 makes the speaker active and turns speakerphone on before start is called.
        DeviceManagerSupport dms = create(2);
        assertEquals(2, activeType(dms.getAudioDevices()));
        assertTrue(mAudioManager.isSpeakerphoneOn());

        // An earpiece that becomes current again (headset unplugged) is replaced by the speaker.
        dms.start();
        plugWiredHeadset(true);
        waitUntil("the headset", () -> types(lastList())[0] == 3);
        // Choosing the headset turns speakerphone off.
        assertTrue(dms.setAudioRoute(3));
        assertFalse(mAudioManager.isSpeakerphoneOn());
        plugWiredHeadset(false);
        // After the unplug the earpiece heads the list again, yet the active device is the speaker
        // and speakerphone is back on.
        waitUntil("the earpiece", () -> types(lastList())[0] == 1);
        assertEquals(2, activeType(lastList()));
        assertTrue(mAudioManager.isSpeakerphoneOn());

        // With only a speaker output, a manager created with default 0 falls back to the speaker,
        // refuses the earpiece as fallback and lists just the speaker.
        mShadowAudioManager.setOutputDevices(Arrays.asList(device(android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)));
        DeviceManagerSupport noEarpiece = create(0);
        assertEquals(2, noEarpiece.getFallbackDevice());
        assertFalse(noEarpiece.setFallbackDevice(1));
        assertArrayEquals(new int[]{2}, types(noEarpiece.getAudioDevices()));
    }

    @Test
    public void pauseAndResumePerDirection() throws Exception {
        DeviceManagerSupport dms = create(0);
        dms.start();
        assertTrue(dms.setAudioRoute(2));

        // pause(1) leaves the speakerphone on, pause(2) turns it off, and resume(3) restores it.
        dms.pause(1);
        assertTrue(mAudioManager.isSpeakerphoneOn());
        dms.pause(2);
        assertFalse(mAudioManager.isSpeakerphoneOn());
        // A headset plugged while paused leaves the chosen speaker.
        plugWiredHeadset(true);
        waitUntil("the headset", () -> types(lastList())[0] == 3);
        // The headset plugged while paused does not take over: after resume the speaker is still
        // active.
        dms.resume(3);
        assertTrue(mAudioManager.isSpeakerphoneOn());
        assertEquals(2, activeType(dms.getAudioDevices()));
    }

    @Test
    public void aRouteChosenWhilePausedIsAppliedOnResume() throws Exception {
        DeviceManagerSupport dms = create(0);
        dms.start();
        // The extra pause(42) and resume(42) calls leave the outcome unchanged: the route is
        // applied only after resume(1).
        dms.pause(3);
        dms.pause(42);
        received().calls.clear();

        // While paused, the route change is still recorded with before, after and a list, but
        // speakerphone stays off until resume.
        assertTrue(dms.setAudioRoute(2));
        assertEquals(Arrays.asList("before", "after", "list"), received().calls);
        assertFalse(mAudioManager.isSpeakerphoneOn());

        dms.resume(42);
        dms.resume(1);
        assertTrue(mAudioManager.isSpeakerphoneOn());
        assertEquals(2, activeType(dms.getAudioDevices()));
    }

    @Test
    public void aRouteChangedByTheSystemIsReported() throws Exception {
        DeviceManagerSupport dms = create(0);
        dms.start();

        // The speakerphone is switched on outside the manager and the broadcast is sent; idling
        // the main looper delivers it, and the next report shows the speaker (2) as active.
        mAudioManager.setSpeakerphoneOn(true);
        mContext.sendBroadcast(new Intent(AudioManager.ACTION_SPEAKERPHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil("the speaker", () -> activeType(lastList()) == 2);
    }

    @Test
    public void setModeAndGetMode() throws Exception {
        DeviceManagerSupport dms = create(0);
        // A new manager reads MODE_NORMAL.
        assertEquals(AudioManager.MODE_NORMAL, dms.getMode());

        assertTrue(dms.setMode(AudioManager.MODE_IN_COMMUNICATION));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, dms.getMode());
        // 42 is refused, and modes holds only the one accepted change.
        assertFalse(dms.setMode(42));
        assertEquals(Arrays.asList(AudioManager.MODE_IN_COMMUNICATION), received().modes);
    }

    /**
     * Sets music and ring volumes on the AudioManager and also writes the ring value into
     * Settings.System.
     */
    private void changeVolumes(int music, int ring) {
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, music, 0);
        mAudioManager.setStreamVolume(AudioManager.STREAM_RING, ring, 0);
        Settings.System.putInt(mContext.getContentResolver(), Settings.System.VOLUME_RING, ring);
    }

    @Test
    public void streamVolumeIsReadAndWatchedStreamsReportChanges() throws Exception {
        DeviceManagerSupport dms = create(0);
        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0);
        // Volume is reported as a fraction of the stream maximum; for a maximum of 15 this is 7 /
        // 15, about 0.467.
        assertEquals((float) (max / 2) / max, dms.getAudioStreamVolume(AudioManager.STREAM_MUSIC), 1e-6);

        dms.incAudioStreamVolumeObserverCount(AudioManager.STREAM_MUSIC);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        Settings.System.putInt(mContext.getContentResolver(), Settings.System.VOLUME_MUSIC, max);
        waitUntil("the volume", () -> !received().volumes.isEmpty());
        // Each report is a float pair: the fraction, here 1 for full volume, then the stream
        // number.
        assertArrayEquals(new float[]{1f, AudioManager.STREAM_MUSIC}, received().volumes.get(0), 1e-6f);
    }

    @Test
    public void onlyStreamsWithObserversReportChanges() throws Exception {
        DeviceManagerSupport dms = create(0);
        changeVolumes(0, 0);
        dms.incAudioStreamVolumeObserverCount(AudioManager.STREAM_RING);
        dms.incAudioStreamVolumeObserverCount(AudioManager.STREAM_MUSIC);
        // Two increments and one decrement leave music with one observer, so with ring this round
        // yields two reports.
        dms.incAudioStreamVolumeObserverCount(AudioManager.STREAM_MUSIC);
        dms.decAudioStreamVolumeObserverCount(AudioManager.STREAM_MUSIC);
        changeVolumes(1, 1);
        waitUntil("the volumes", () -> received().volumes.size() == 2);

        // An unwatched stream reports nothing. The executor runs one check after another, so the
        // ring report of the next round closes this one.
        dms.decAudioStreamVolumeObserverCount(AudioManager.STREAM_MUSIC);
        // VOICE_CALL was never incremented; the decrement must not make that stream start
        // reporting.
        dms.decAudioStreamVolumeObserverCount(AudioManager.STREAM_VOICE_CALL);
        changeVolumes(2, 2);
        waitUntil("the volumes", () -> received().volumes.size() >= 3);
        changeVolumes(2, 3);
        waitUntil("the volumes", () -> received().volumes.size() >= 4);
        // Exactly four: the music change from 1 to 2 produced no report once its count reached
        // zero.
        assertEquals(4, received().volumes.size());
        assertEquals(AudioManager.STREAM_RING, (int) received().volumes.get(2)[1]);
        assertEquals(AudioManager.STREAM_RING, (int) received().volumes.get(3)[1]);
    }

    @Test
    public void permissionsDumpAndLogsUntilDestroy() throws Exception {
        DeviceManagerSupport dms = create(0);
        // Returns the permissions not yet granted as the package info declares them; once both are
        // listed as granted, the array is empty.
        assertArrayEquals(new String[]{Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.BROADCAST_STICKY},
                dms.hasAllDeclaredPermissions());
        // Granted as the package manager reports it too.
        PackageInfo info = shadowOf(mContext.getPackageManager()).getInternalMutablePackageInfo(mContext.getPackageName());
        info.requestedPermissions = new String[]{Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.BROADCAST_STICKY};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED, PackageInfo.REQUESTED_PERMISSION_GRANTED};
        assertEquals(0, dms.hasAllDeclaredPermissions().length);
        // Follows the context grant of RECORD_AUDIO.
        assertFalse(dms.hasRecordPermission());
        shadowOf(mContext).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(dms.hasRecordPermission());

        dms.start();
        // The dump is built with an empty prefix and a two-space indent, and starts with the mode
        // line.
        String dump = dms.dump("", "  ");
        assertTrue(dump, dump.startsWith("Mode: NORMAL\n") && dump.contains("Name: Built-in earpiece")
                && dump.contains("Monitor Audio Route Task"));

        // Logs are recorded as priority, space, tag, colon and message, with Log.INFO giving the
        // priority.
        assertTrue(received().logs.contains(Log.INFO + " DeviceManagerSupport: Start observing"));
        dms.destroy();
        // After destroy, setMode and pause add no log entries.
        int logs = received().logs.size();
        dms.setMode(42);
        dms.pause(42);
        assertEquals(logs, received().logs.size());
    }

    @Test
    public void stopAndDestroy() throws Exception {
        DeviceManagerSupport dms = create(0);
        changeVolumes(0, 0);
        dms.incAudioStreamVolumeObserverCount(AudioManager.STREAM_MUSIC);
        dms.start();
        // One stop ends a second start too.
        dms.start();
        dms.stop();
        // Snapshot of the list count before any device changes, compared once some report or a
        // list change shows up.
        int lists = received().deviceLists.size();
        plugWiredHeadset(true);
        addBluetoothHeadset();
        // the volume report comes after any report of the headset, on the library's one executor
        changeVolumes(1, 1);
        // Volume reporting keeps working after stop, since the observer count was raised before
        // start.
        waitUntil("a report", () -> !received().volumes.isEmpty() || lists != received().deviceLists.size());
        assertEquals(lists, received().deviceLists.size());

        dms.destroy();
        // After destroy the device list is empty and a route request is refused without touching
        // the speakerphone.
        assertEquals(0, dms.getAudioDevices().length);
        assertFalse(dms.setAudioRoute(2));
        assertFalse(mAudioManager.isSpeakerphoneOn());
    }

    @Test
    public void destroyWithoutStopLeavesNothingObserving() throws Exception {
        DeviceManagerSupport dms = create(0);
        dms.start();
        dms.incAudioStreamVolumeObserverCount(AudioManager.STREAM_MUSIC);
        dms.destroy();

        plugWiredHeadset(true);
        changeVolumes(1, 1);
        // Checked without waiting: only the list from start exists and no volume was reported.
        assertEquals(1, received().deviceLists.size());
        assertEquals(0, received().volumes.size());
    }

    @Test
    public void aChosenBluetoothHeadsetStaysWhileItsLinkConnects() throws Exception {
        DeviceManagerSupport dms = create(2);
        dms.start();
        addBluetoothHeadset();
        // Three entries show that the Bluetooth headset was added to the list.
        waitUntil("the headset", () -> types(lastList()).length == 3);
        // The link never connects here; the SCO wait times out.
        assertTrue(dms.setAudioRoute(7));
        // Polls for 1.5 s, stopping early if the speakerphone comes back on; the speaker must stay
        // off and 7 must stay active through the SCO wait.
        long polled = System.nanoTime() + 1_500_000_000L;
        waitUntil("some polls", () -> mAudioManager.isSpeakerphoneOn() || System.nanoTime() > polled);
        assertFalse(mAudioManager.isSpeakerphoneOn());
        assertEquals(7, activeType(dms.getAudioDevices()));
    }

    @Test
    public void bluetoothAudioIsSeenAfterAStopAndAStart() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A headset proxy with one connected device in voice recognition, handed out for the
        // HEADSET profile.
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        headset.startVoiceRecognition(headset.getConnectedDevices().get(0));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        DeviceManagerSupport dms = create(0);
        dms.start();
        dms.stop();
        // The system gives the proxy again when asked.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        dms.start();
        addBluetoothHeadset();
        // The headset's SCO device becomes the active one (7) after the stop and restart.
        waitUntil("the headset's audio", () -> activeType(lastList()) == 7);
    }
}
