/*
 * Bridges Android audio state to a native layer: the constructor builds one single-thread
 * scheduled executor, picks a device manager implementation by SDK level, creates mode and volume
 * managers that share that executor, and registers this object under one token as observer of all
 * three. Observer callbacks log each event and forward it to the matching native method. Public
 * methods called from native code pass integer ids through, mapping them to enums first and
 * rejecting unknown values. destroy() ends the lifecycle: it unregisters observers, releases
 * managers, shuts the executor down, and only then sets the flag that onLog checks before calling
 * native code.
 */
package com.zalsalin.voice.devicemanagement;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.zalsalin.voice.devicemanagement.common.OsAudioManagerHelper;
import com.zalsalin.voice.devicemanagement.common.OsAudioManagerHelperPreApi23;
import com.zalsalin.voice.devicemanagement.common.OsBluetoothHelper;
import com.zalsalin.voice.devicemanagement.common.OsBluetoothHelperPreApi23;
import com.zalsalin.voice.devicemanagement.common.OsPermissionHelper;
import com.zalsalin.voice.devicemanagement.devices.AudioDeviceInfo;
import com.zalsalin.voice.devicemanagement.devices.AudioDevicesManagerApi23To30;
import com.zalsalin.voice.devicemanagement.devices.AudioDevicesManagerInteface;
import com.zalsalin.voice.devicemanagement.devices.AudioDevicesManagerPreApi23;
import com.zalsalin.voice.devicemanagement.devices.AudioRouteDirection;
import com.zalsalin.voice.devicemanagement.mode.AudioMode;
import com.zalsalin.voice.devicemanagement.mode.AudioModeManager;
import com.zalsalin.voice.devicemanagement.volume.AudioStreamVolume;
import com.zalsalin.voice.devicemanagement.volume.AudioStreamVolumeManager;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Hub that creates and destroys the audio managers ({@link AudioDevicesManagerInteface}, mode and volume managers),
 * choosing the device manager by SDK level, and forwards their events to native code through JNI.
 */
public class DeviceManagerSupport {
    /** Log tag. */
    private static final String TAG = "DeviceManagerSupport";

    /** Number of threads in the shared executor. */
    private static final int EXECUTORS_NUMBER_OF_THREADS = 1;

    /** Application context. */
    private final Context mContext;
    /** Handle of the native counterpart. */
    private final long mNativeHandle;
    /** Logger forwarding to {@link #onLog(int, String, String)}. */
    private final NLog mLog;
    /** Life-time flag. Native methods can't be called after destroy(). */
    private boolean mDestroyed;

    /**
     * Answers the permission queries in the utility section; it is the first object created inside
     * the constructor's try block.
     */
    private final OsPermissionHelper mPermissionHelper;
    /** Executor shared by the managers. */
    private final ScheduledExecutorService mExecutor;

    /** Implementation of audio manager interface. Creation depends on current Android SDK. */
    private final AudioDevicesManagerInteface mSupportAudioManager;

    /**
     * Source of mode events and of getMode/setMode; destroy() only unregisters from it.
     */
    private final AudioModeManager mAudioModeManager;

    /**
     * Reports stream volume changes and serves volume reads, including the five streams listed by
     * dump().
     */
    private final AudioStreamVolumeManager mAudioStreamVolumeManager;

    //@{ Native API abstraction
    public native void nativeOnAudioDeviceListChanged(AudioDeviceInfo[] updatedDevices);

    /**
     * Receives the numeric AudioMode id, not the enum, as produced by onAudioModeChanged.
     */
    public native void nativeOnModeChanged(int mode);

    public native void nativeOnAudioStreamVolumeChanged(float volume, int streamType);

    /**
     * This and the next method are handed to the device manager by setAudioRoute as before/after
     * hooks, so the manager decides when they run.
     */
    public native void nativeOnBeforeAudioRouteChanged();

    public native void nativeOnAfterAudioRouteChanged();

    /**
     * Reached only through onLog, which skips it after destroy() and falls back to the Android log
     * if it throws.
     */
    public native void nativeOnLog(int level, String tag, String message);
    //@} Native API abstraction

    private final Object mToken = new Object();

    /**
     * Create audio device manager instance.
     */
    public DeviceManagerSupport(Context context, long nativeHandle, int defaultAudioDevice) throws Exception {
        // Checked before anything else because every helper and manager below receives this
        // context.
        Objects.requireNonNull(context);

        mContext = context;
        mNativeHandle = nativeHandle;
        mDestroyed = false;
        // The logger is built before the try block because destroy(), which logs first, may run
        // from the catch.
        mLog = new NLog(this::onLog);

        mLog.i(TAG, "Creating DeviceManagerSupport ...");
        try {
            mPermissionHelper = new OsPermissionHelper(context);

            // One thread serves every helper and manager, so their scheduled work runs one task at
            // a time.
            mExecutor = Executors.newScheduledThreadPool(EXECUTORS_NUMBER_OF_THREADS);

            // SDK below 23 gets the PreApi23 manager and helpers; 23 and above, including 31 and
            // later, get AudioDevicesManagerApi23To30 with the newer helpers. Example: SDK 33
            // takes the else branch, which builds the same objects as SDK 28.
            if (Build.VERSION.SDK_INT < 23) {
                mSupportAudioManager = new AudioDevicesManagerPreApi23(context, mLog, new OsAudioManagerHelperPreApi23(context, mLog), new OsBluetoothHelperPreApi23(context, mExecutor, mLog), defaultAudioDevice, mExecutor);
            } else if (Build.VERSION.SDK_INT < 31) {
                mSupportAudioManager = new AudioDevicesManagerApi23To30(context, mLog, new OsAudioManagerHelper(context, mLog), new OsBluetoothHelper(context, mExecutor, mLog), defaultAudioDevice, mExecutor);
            } else {
                mSupportAudioManager = new AudioDevicesManagerApi23To30(context, mLog, new OsAudioManagerHelper(context, mLog), new OsBluetoothHelper(context, mExecutor, mLog), defaultAudioDevice, mExecutor);
            }
            // Registration happens right after creation and is keyed by mToken, so destroy() can
            // remove exactly this observer.
            mSupportAudioManager.addObserver(mToken, this::onAudioDeviceListChanged);

            mAudioModeManager = new AudioModeManager(context, mLog, mExecutor);
            mAudioModeManager.addObserver(mToken, this::onAudioModeChanged);

            mAudioStreamVolumeManager = new AudioStreamVolumeManager(context, mLog, context.getContentResolver(), mExecutor);
            mAudioStreamVolumeManager.addObserver(mToken, this::onAudioStreamVolumeChanged);
        } catch (Exception e) {
            // Fields not yet assigned when the exception was thrown still read as null here, which
            // is why destroy() null-checks each manager and the executor; the original exception
            // is rethrown afterwards.
            destroy();
            throw e;
        }
    }

    /**
     * Starts listening to new audio devices events.
     */
    public void start() {
        mLog.i(TAG, "Start observing");
        // Only the device manager is toggled here; the mode and volume observers stay registered
        // from construction until destroy().
        mSupportAudioManager.startObserving();
    }

    /**
     * Stops listening to new audio devices events.
     */
    public void stop() {
        mLog.i(TAG, "Stop observing");
        mSupportAudioManager.stopObserving();
    }

    public void pause(int mlmpAudioDirection) {
        mLog.i(TAG, "Pausing audio route");
        // findById returns null for an id it does not recognise; that case is logged with the
        // allowed values and the call is ignored.
        AudioRouteDirection direction = AudioRouteDirection.findById(mlmpAudioDirection);
        if (direction == null) {
            mLog.w(TAG, "direction argument is invalid. Undefined value: (" + mlmpAudioDirection + "). Allowed values: " + Arrays.toString(AudioRouteDirection.values()));
            return;
        }
        mSupportAudioManager.pauseAudio(direction);
    }

    public void resume(int mlmpAudioDirection) {
        mLog.i(TAG, "Resume audio route");
        // Same id check as pause(); a rejected id leaves the route as it is.
        AudioRouteDirection direction = AudioRouteDirection.findById(mlmpAudioDirection);
        if (direction == null) {
            mLog.w(TAG, "direction argument is invalid. Undefined value: (" + mlmpAudioDirection + "). Allowed values: " + Arrays.toString(AudioRouteDirection.values()));
            return;
        }
        mSupportAudioManager.resumeAudio(direction);
    }

    /**
     * Release supporting resources; no native method is called from this instance afterwards.
     */
    public synchronized void destroy() {
        // Logged while mDestroyed is still false, so this message can still reach native code; the
        // method is synchronized, so it can't interleave with onLog.
        mLog.i(TAG, "Destroying...");

        if (mSupportAudioManager != null) {
            mSupportAudioManager.removeObserver(mToken);
            mSupportAudioManager.destroy();
        }

        if (mAudioModeManager != null) {
            mAudioModeManager.removeObserver(mToken);
        }

        if (mAudioStreamVolumeManager != null) {
            mAudioStreamVolumeManager.removeObserver(mToken);
            mAudioStreamVolumeManager.destroy();
        }

        if (mExecutor != null) {
            // shutdownNow drops queued tasks, so queued manager work is not started after destroy.
            mExecutor.shutdownNow();
        }

        // Set last so that logging to native stays possible while destroying
        mDestroyed = true;
    }

    /**
     * Callback for {@link AudioDevicesManagerInteface}.
     */
    private void onAudioDeviceListChanged(List<AudioDeviceInfo> devices) {
        // Copied into an exactly sized array because the native method takes an array; an empty
        // list yields a zero-length array.
        AudioDeviceInfo[] updatedDevices = devices.toArray(new AudioDeviceInfo[devices.size()]);

        mLog.i(TAG, "Call from Java: nativeOnAudioDeviceListChanged(devices=" + Arrays.toString(updatedDevices) + ")");
        nativeOnAudioDeviceListChanged(updatedDevices);
    }

    private void onAudioModeChanged(AudioMode mode) {
        mLog.i(TAG, "Call from Java: nativeOnModeChanged(mode=" + mode + ")");
        // Native code gets the numeric id from getId(), the same id space that setMode() accepts.
        nativeOnModeChanged(mode.getId());
    }

    private void onAudioStreamVolumeChanged(AudioStreamVolume audioStreamVolume) {
        mLog.i(TAG, "Call from Java: nativeOnAudioStreamVolumeChanged(" + audioStreamVolume + ")");
        // Volume and stream type are unpacked into primitives for the JNI signature.
        nativeOnAudioStreamVolumeChanged(audioStreamVolume.getVolume(), audioStreamVolume.getStreamType());
    }

    public synchronized void onLog(int priority, String tag, String message) {
        // In case the native layer is already destroyed the logging is skipped
        // => The synchronized block protects the destroy and the logging so in any scenario the nativeOnLog is protected.
        try {
            // Checked under the same lock as destroy(), so once destroy() has returned no native
            // log call is made.
            if (!mDestroyed) {
                nativeOnLog(priority, tag, message);
            }
        } catch (Exception e) {
            // Any failure in the native call falls back to the Android log under the caller's tag,
            // with the exception attached.
            Log.e(tag, message, e);
        }
    }

    //@{ Utility methods
    public String[] hasAllDeclaredPermissions() {
        return mPermissionHelper.hasAllDeclaredPermissions();
    }

    public boolean hasRecordPermission() {
        return mPermissionHelper.hasRecordPermission();
    }
    //@} Utility methods

    //@{ Audio device related
    public AudioDeviceInfo[] getAudioDevices() {
        List<AudioDeviceInfo> devices = mSupportAudioManager.getDevices();
        // The returned array is separate from the list, so later changes to that list don't alter
        // what the caller received.
        return devices.toArray(new AudioDeviceInfo[devices.size()]);
    }

    public boolean setAudioRoute(int routeId) {
        // The native before/after route callbacks are passed as method references; whether and
        // when they run, and the boolean result, come from the device manager.
        return mSupportAudioManager.setAudioRoute(routeId, this::nativeOnBeforeAudioRouteChanged, this::nativeOnAfterAudioRouteChanged);
    }

    public boolean setFallbackDevice(int deviceId) {
        return mSupportAudioManager.setFallbackDevice(deviceId);
    }

    public int getFallbackDevice() {
        return mSupportAudioManager.getFallbackDevice();
    }
    //@} Audio device related

    //@{ Audio Mode related
    public int getMode() {
        // Returns the id of the current AudioMode, matching what nativeOnModeChanged reports.
        return mAudioModeManager.getMode().getId();
    }

    public boolean setMode(int modeId) {
        AudioMode mode = AudioMode.findById(modeId);
        if (mode == null) {
            mLog.w(TAG, "modeId argument is invalid. Undefined value: (" + modeId + "). Allowed values: " + Arrays.toString(AudioMode.values()));
            // Unknown ids return false without reaching the mode manager; otherwise the manager's
            // own result is returned.
            return false;
        }

        return mAudioModeManager.setMode(mode);
    }
    //@} Audio Mode related

    //@{ Audio volume related
    public float getAudioStreamVolume(int streamType) {
        // Only the volume part of the AudioStreamVolume is returned; streamType is passed through
        // without validation here.
        return mAudioStreamVolumeManager.getAudioStreamVolume(streamType).getVolume();
    }

    // Register volume observer
    public void incAudioStreamVolumeObserverCount(int streamType) {
        // The stream type is forwarded as is; this method does no counting itself.
        mAudioStreamVolumeManager.incObserverCount(streamType);
    }

    // Unregister volume observer
    public void decAudioStreamVolumeObserverCount(int streamType) {
        mAudioStreamVolumeManager.decObserverCount(streamType);
    }
    //@} Audio volume related

    /**
     * Provides dump of the audio mode, stream volumes, devices, system features
     * and the used {@link AudioDevicesManagerInteface} instance.
     * You need to synchronize properly, if needed.
     */
    public String dump(String indent, String indentUnit) {
        // Sections are appended in a fixed order: mode, five stream volumes, devices in braces,
        // system features, then the device manager's own dump; each line starts with indent.
        StringBuilder dump = new StringBuilder();

        // Devices are read once up front, so the device section reflects this single snapshot.
        List<AudioDeviceInfo> devices = mSupportAudioManager.getDevices();
        PackageManager packageManager = mContext.getPackageManager();

        //Dump mode
        dump.append(indent).append("Mode: ").append(mAudioModeManager.getMode()).append('\n');

        //Dump STREAM_MUSIC
        dump.append(indent).append("Volume for STREAM_MUSIC: ").append(mAudioStreamVolumeManager.getAudioStreamVolume(AudioManager.STREAM_MUSIC).getVolume()).append('\n');

        //Dump STREAM_VOICE_CALL
        dump.append(indent).append("Volume for STREAM_VOICE_CALL: ").append(mAudioStreamVolumeManager.getAudioStreamVolume(AudioManager.STREAM_VOICE_CALL).getVolume()).append('\n');

        //Dump STREAM_SYSTEM
        dump.append(indent).append("Volume for STREAM_SYSTEM: ").append(mAudioStreamVolumeManager.getAudioStreamVolume(AudioManager.STREAM_SYSTEM).getVolume()).append('\n');

        //Dump STREAM_RING
        dump.append(indent).append("Volume for STREAM_RING: ").append(mAudioStreamVolumeManager.getAudioStreamVolume(AudioManager.STREAM_RING).getVolume()).append('\n');

        //Dump STREAM_ALARM
        dump.append(indent).append("Volume for STREAM_ALARM: ").append(mAudioStreamVolumeManager.getAudioStreamVolume(AudioManager.STREAM_ALARM).getVolume()).append('\n');

        dump.append(indent).append("Devices: ").append('\n');
        dump.append(indent).append("{").append('\n');
        for (AudioDeviceInfo device : devices) {
            // Each device dumps itself one indent level deeper.
            dump.append(device.dump(indent + indentUnit, indentUnit)).append('\n');
        }
        dump.append(indent).append("}").append('\n');

        dump.append(indent).append("Device Features: ").append('\n');
        // A null PackageManager or a null feature array still leaves the header, just with no
        // entries below it.
        if (packageManager != null) {
            FeatureInfo[] features = packageManager.getSystemAvailableFeatures();
            if (features != null) {
                for (FeatureInfo feature : features) {
                    dump.append(indent + indentUnit).append(feature.name).append(": ").append(feature.toString()).append("\n");
                }
            }
        }

        dump.append(indent).append("Audio Device Manager: ").append('\n');
        // The manager's dump is nested one level deeper, like the device entries.
        dump.append(mSupportAudioManager.dump(indent + indentUnit, indentUnit)).append("\n");

        return dump.toString();
    }
}
