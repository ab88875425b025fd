// Stand-in for the native engine's side of DeviceManagerSupport (library MediaEngineJni, not available here): a Robolectric shadow.
package com.zalsalin.voice.devicemanagement;

import com.zalsalin.voice.devicemanagement.devices.AudioDeviceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the native engine's side of {@link DeviceManagerSupport}: its {@code native}
 * callbacks (device list, mode, stream volume, route change, log). As the native engine does, it
 * keeps what each instance sends, keyed by the instance's native handle ({@code mNativeHandle}).
 */
@Implements(DeviceManagerSupport.class)
public class ShadowDeviceManagerSupport {

    /** What the native engine received from the instances of one handle, in arrival order. */
    public static final class Received {
        /** Callback names in order, log lines left out: "list", "mode", "volume", "before", "after". */
        public final List<String> calls = new CopyOnWriteArrayList<>();
        public final List<AudioDeviceInfo[]> deviceLists = new CopyOnWriteArrayList<>();
        public final List<Integer> modes = new CopyOnWriteArrayList<>();
        /** Pairs {volume, streamType}. */
        public final List<float[]> volumes = new CopyOnWriteArrayList<>();
        /** "level tag: message". */
        public final List<String> logs = new CopyOnWriteArrayList<>();
    }

    private static final Map<Long, Received> sReceived = new ConcurrentHashMap<>();

    @RealObject
    private DeviceManagerSupport mRealObject;

    /** What the instances created with {@code nativeHandle} have sent so far. */
    public static Received received(long nativeHandle) {
        return sReceived.computeIfAbsent(nativeHandle, h -> new Received());
    }

    private Received received(String call) {
        final Received received = received((long) ReflectionHelpers.getField(mRealObject, "mNativeHandle"));
        if (call != null) {
            received.calls.add(call);
        }
        return received;
    }

    @Implementation
    protected void nativeOnAudioDeviceListChanged(AudioDeviceInfo[] updatedDevices) {
        received("list").deviceLists.add(updatedDevices);
    }

    @Implementation
    protected void nativeOnModeChanged(int mode) {
        received("mode").modes.add(mode);
    }

    @Implementation
    protected void nativeOnAudioStreamVolumeChanged(float volume, int streamType) {
        received("volume").volumes.add(new float[]{volume, streamType});
    }

    @Implementation
    protected void nativeOnBeforeAudioRouteChanged() {
        received("before");
    }

    @Implementation
    protected void nativeOnAfterAudioRouteChanged() {
        received("after");
    }

    @Implementation
    protected void nativeOnLog(int level, String tag, String message) {
        received(null).logs.add(level + " " + tag + ": " + message);
    }
}
