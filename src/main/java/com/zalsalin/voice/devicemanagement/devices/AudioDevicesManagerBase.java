/*
 * Tracks the audio devices a call can use (earpiece, speaker, wired headset or headphones, USB and
 * Bluetooth SCO), decides which one is the current route, and sets the OS speakerphone and
 * Bluetooth SCO switches to match. OS helper callbacks for the Bluetooth adapter, SCO, headset
 * connection, wired plug and USB changes, plus a periodic 500 ms poll, each follow the same steps
 * under mMutex. They update a device slot, recompute the route through findCurrentAudioRoute and
 * setCurrentDevice, and rebuild the ordered list. Observers are notified only after the lock is
 * released, and only when that list differs from mLastDeviceList. The expected order is
 * startObserving, then any mix of setAudioRoute, pauseAudio and resumeAudio, then stopObserving
 * and destroy; once mDestroyed is set, every handler returns at once.
 */
package com.zalsalin.voice.devicemanagement.devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.media.AudioFormat;
import android.util.Log;

import com.zalsalin.voice.devicemanagement.NLog;
import com.zalsalin.voice.devicemanagement.common.BluetoothAdapterState;
import com.zalsalin.voice.devicemanagement.common.BluetoothHeadsetConnectionState;
import com.zalsalin.voice.devicemanagement.common.BluetoothScoAudioState;
import com.zalsalin.voice.devicemanagement.common.MediaRouteFallbackToDefault;
import com.zalsalin.voice.devicemanagement.common.Observable;
import com.zalsalin.voice.devicemanagement.common.Observer;
import com.zalsalin.voice.devicemanagement.common.OsAudioManagerHelperBase;
import com.zalsalin.voice.devicemanagement.common.OsBluetoothHelperBase;
import com.zalsalin.voice.devicemanagement.common.OsPermissionHelper;
import com.zalsalin.voice.devicemanagement.common.OsUsbDevice;
import com.zalsalin.voice.devicemanagement.common.WiredHeadsetPlugState;
import com.zalsalin.voice.devicemanagement.utils.Task;
import com.zalsalin.voice.devicemanagement.utils.Utils;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Observers registered here receive the ordered list from buildAvailableDeviceList each time it
 * changes. The synchronized methods lock on this object, which is a different monitor from mMutex,
 * so holding one does not exclude code holding the other.
 */
@SuppressWarnings("UnusedReturnValue")
public class AudioDevicesManagerBase extends Observable<List<AudioDeviceInfo>> {

    private static final String TAG = "AudioDevicesManagerBase";

    /**
     * DEFAULT is never kept as the stored value: both initFallbackDevice and setFallbackDevice
     * turn it into EARPIECE or SPEAKERPHONE, depending on whether an earpiece slot exists. Only
     * SPEAKERPHONE changes routing, in setCurrentDevice and monitorAudioRouteChanges.
     */
    protected static final int FALLBACK_DEVICE_DEFAULT = 0;
    protected static final int FALLBACK_DEVICE_EARPIECE = 1;
    protected static final int FALLBACK_DEVICE_SPEAKERPHONE = 2;

    /**
     * toBluetoothAudioDevice(BluetoothDevice) uses the Bluetooth pair, 8 and 9, as its input and
     * output ids. Any two headsets built that way therefore have equal ids in the disconnect match
     * of onBluetoothHeadsetConnectionStateChanged.
     */
    protected static final int EARPIECE_INPUT_DEVICE_ID = 1;
    protected static final int EARPIECE_OUTPUT_DEVICE_ID = 2;
    protected static final int SPEAKERPHONE_INPUT_DEVICE_ID = 3;
    protected static final int SPEAKERPHONE_OUTPUT_DEVICE_ID = 4;
    protected static final int HEADSET_INPUT_DEVICE_ID = 5;
    protected static final int HEADSET_OUTPUT_DEVICE_ID = 6;
    protected static final int HEADPHONES_OUTPUT_DEVICE_ID = 7;
    protected static final int BLUETOOTH_INPUT_DEVICE_ID = 8;
    protected static final int BLUETOOTH_OUTPUT_DEVICE_ID = 9;
    protected static final int USB_DEVICE_INPUT_DEVICE_ID = 10;
    protected static final int USB_DEVICE_OUTPUT_DEVICE_ID = 11;

    protected final Context mContext;
    protected final NLog mLog;

    /**
     * Identity key for every registration with the two OS helpers, so stopObserve(mToken) removes
     * exactly what startObserving registered.
     */
    protected final Object mToken = new Object();
    /**
     * Runs the Bluetooth callbacks and the periodic route poll, so those run on its threads rather
     * than on the caller's.
     */
    protected final ScheduledExecutorService mExecutor;
    /**
     * Guards the device slots, mCurrentAudioRoute, the paused flags and the compare-and-store in
     * updateDeviceList. destroy does not take it, so code under it checks mDestroyed again after
     * entering.
     */
    protected final Object mMutex = new Object();
    protected final OsPermissionHelper mOsPermissionHelper;

    private final OsAudioManagerHelperBase mOsAudioManagerHelperBase;
    private final OsBluetoothHelperBase mOsBluetoothHelperBase;

    /**
     * Set by startObserving and cancelled by stopObserving. A second startObserving cancels the
     * old task before storing the new one.
     */
    protected ScheduledFuture mMonitorAudioRouteTask;

    protected volatile BluetoothHeadset mBluetoothHeadsetProfile;

    /**
     * One slot per device kind, null while that kind is absent. Handlers replace a slot with a new
     * object rather than editing it, and setActiveDevice flips the isActive flag on whichever
     * slots are present.
     */
    protected volatile AudioDeviceInfo mBuiltInEarpieceDevice;
    protected volatile AudioDeviceInfo mBuiltInSpeakerDevice;
    protected volatile AudioDeviceInfo mWiredHeadsetDevice;
    protected volatile AudioDeviceInfo mWiredHeadphonesDevice;
    protected volatile AudioDeviceInfo mBluetoothHeadsetDevice;
    protected volatile AudioDeviceInfo mUsbDevice;

    /**
     * Set only in destroy. Handlers read it once without the lock for a quick exit and again
     * inside mMutex, since destroy can run between the two reads.
     */
    protected volatile boolean mDestroyed = false;

    /**
     * The list last handed to observers. updateDeviceList compares each new list against it, so
     * observers hear only about changes; destroy resets it to empty.
     */
    protected volatile List<AudioDeviceInfo> mLastDeviceList = Utils.emptyList();

    protected final MediaRouteFallbackToDefault mMediaRouteFallback;

    /**
     * The route this class chose. While both directions are paused, the OS switches are cleared,
     * so this field is the only record of the intended route; resumeAudio applies it again.
     */
    protected AudioDeviceInfo mCurrentAudioRoute = null;
    protected int mFallbackDevice = FALLBACK_DEVICE_DEFAULT;
    /**
     * isPaused counts as paused only when both flags are true.
     */
    protected boolean mInputPaused = false;
    protected boolean mOutputPaused = false;

    /**
     * The first poll runs 500 ms after start, and each later run starts 500 ms after the previous
     * one ends.
     */
    private static final long CHECK_AUDIO_ROUTE_TASK_INIT_DELAY_MILLIS = 500;
    private static final long CHECK_AUDIO_ROUTE_TASK_INTERVAL_MILLIS = 500;

    /**
     * The entry takes its input id from the OS source device and its output id from the sink
     * device, and its name from the sink. Both directions are declared mono.
     */
    private static AudioDeviceInfo toBluetoothAudioDevice(android.media.AudioDeviceInfo sinkDevice,
                                                          android.media.AudioDeviceInfo sourceDevice) {
        return new AudioDeviceInfo()
                .setName(sinkDevice.getProductName().toString())
                // Bluetooth headset device type
                .setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
                .setInputId(sourceDevice.getId())
                .setOutputId(sinkDevice.getId())
                .setInputDevice(sourceDevice)
                .setOutputDevice(sinkDevice)
                .setIsActive(false)
                .setInputChannelLayout(new AudioDeviceInfo.ChannelLayout(1, AudioFormat.CHANNEL_IN_MONO))
                .setOutputChannelLayout(new AudioDeviceInfo.ChannelLayout(1, AudioFormat.CHANNEL_OUT_MONO))
                ;
    }

    /**
     * A BluetoothDevice carries no OS audio device objects, so this entry uses the fixed ids 8 and
     * 9 and leaves the input and output devices unset.
     */
    protected static AudioDeviceInfo toBluetoothAudioDevice(BluetoothDevice headset) {
        return new AudioDeviceInfo()
                .setName(headset.getName())
                // Bluetooth headset device type
                .setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
                .setInputId(BLUETOOTH_INPUT_DEVICE_ID)
                .setOutputId(BLUETOOTH_OUTPUT_DEVICE_ID)
                .setIsActive(false)
                .setInputChannelLayout(new AudioDeviceInfo.ChannelLayout(1, AudioFormat.CHANNEL_IN_MONO))
                .setOutputChannelLayout(new AudioDeviceInfo.ChannelLayout(1, AudioFormat.CHANNEL_OUT_MONO))
                ;
    }

    /**
     * Type 3 goes in the wired-headset slot and type 4 in the headphones slot; findDeviceByType
     * uses the same numbers. Input is mono and output is stereo.
     */
    private static AudioDeviceInfo toAudioDevice(WiredHeadsetPlugState plugState) {
        return new AudioDeviceInfo()
                // Wired headset (3) when a microphone is present, wired headphones (4) otherwise
                .setType(plugState.hasMicrophone() ? 3 : 4)
                .setName(plugState.getName())
                .setInputId(plugState.getInputDeviceId())
                .setOutputId(plugState.getOutputDeviceId())
                .setInputDevice(plugState.getInputDevice())
                .setOutputDevice(plugState.getOutputDevice())
                .setIsActive(false)
                .setInputChannelLayout(new AudioDeviceInfo.ChannelLayout(1, AudioFormat.CHANNEL_IN_MONO))
                .setOutputChannelLayout(new AudioDeviceInfo.ChannelLayout(2, AudioFormat.CHANNEL_OUT_STEREO))
                ;
    }

    /**
     * Type 11 matches the USB case in findDeviceByType. The vendor and product ids are carried
     * over. Input is mono and output is stereo.
     */
    protected static AudioDeviceInfo toAudioDevice(OsUsbDevice usbDevice) {
        return new AudioDeviceInfo()
                // USB device type
                .setType(11)
                .setName(usbDevice.getProductName())
                .setInputId(usbDevice.getInputId())
                .setOutputId(usbDevice.getOutputId())
                .setInputDevice(usbDevice.getInputDevice())
                .setOutputDevice(usbDevice.getOutputDevice())
                .setIsActive(false)
                .setInputChannelLayout(new AudioDeviceInfo.ChannelLayout(1, AudioFormat.CHANNEL_IN_MONO))
                .setOutputChannelLayout(new AudioDeviceInfo.ChannelLayout(2, AudioFormat.CHANNEL_OUT_STEREO))
                .setVendorId(usbDevice.getVendorId())
                .setProductId(usbDevice.getProductId())
                ;
    }

    /**
     * Each requireNonNull throws NullPointerException on a null argument. Nothing is observed
     * until startObserving is called.
     */
    public AudioDevicesManagerBase(Context context,
                                   NLog log,
                                   OsAudioManagerHelperBase osAudioManagerHelper,
                                   OsBluetoothHelperBase osBluetoothHelper,
                                   ScheduledExecutorService executor) {

        mContext = Objects.requireNonNull(context);
        mLog = Objects.requireNonNull(log);

        mOsAudioManagerHelperBase = Objects.requireNonNull(osAudioManagerHelper);
        mOsBluetoothHelperBase = Objects.requireNonNull(osBluetoothHelper);

        // Started and stopped together with the route monitoring, and also by pauseAudio and
        // resumeAudio, so it runs only while audio is not fully paused.
        mMediaRouteFallback = new MediaRouteFallbackToDefault(mContext, mLog);

        mExecutor = Objects.requireNonNull(executor);

        mOsPermissionHelper = new OsPermissionHelper(context);
    }

    /**
     * Reads the earpiece slot, so it gives the right result only after that slot is filled.
     * Example: DEFAULT (0) with no earpiece stores SPEAKERPHONE (2). EARPIECE (1) with no earpiece
     * also stores 2. Any other value is stored as given, including unknown numbers. Unlike
     * setFallbackDevice, it never refuses.
     */
    protected void initFallbackDevice(int fallbackDeviceType) {
        if (fallbackDeviceType == FALLBACK_DEVICE_DEFAULT) {
            if (mBuiltInEarpieceDevice == null) {
                mFallbackDevice = FALLBACK_DEVICE_SPEAKERPHONE;
            } else {
                mFallbackDevice = FALLBACK_DEVICE_EARPIECE;
            }
        } else if (fallbackDeviceType == FALLBACK_DEVICE_EARPIECE &&
                mBuiltInEarpieceDevice == null) {
            mFallbackDevice = FALLBACK_DEVICE_SPEAKERPHONE;
        } else {
            mFallbackDevice = fallbackDeviceType;
        }

    }

    /**
     * Returns false and keeps the old value only when EARPIECE is asked for and no earpiece
     * exists. Example: DEFAULT with an earpiece stores 1 and returns true. Any other number is
     * stored unchecked and returns true.
     */
    public boolean setFallbackDevice(int deviceType) {
        if (deviceType == FALLBACK_DEVICE_DEFAULT) {
            if (mBuiltInEarpieceDevice == null) {
                mFallbackDevice = FALLBACK_DEVICE_SPEAKERPHONE;
            } else {
                mFallbackDevice = FALLBACK_DEVICE_EARPIECE;
            }
        } else if (deviceType == FALLBACK_DEVICE_EARPIECE) {
            if (mBuiltInEarpieceDevice == null) {
                return false;
            }
            mFallbackDevice = deviceType;
        } else {
            mFallbackDevice = deviceType;
        }
        return true;
    }

    public int getFallbackDevice() {
        return mFallbackDevice;
    }

    /**
     * Once destroy has run, new observers are dropped without error. Sharing the object monitor
     * with destroy keeps a registration from slipping in while removeAllObservers runs.
     */
    @Override
    public synchronized void addObserver(Object token, Observer<List<AudioDeviceInfo>> observer) {
        if (mDestroyed) {
            return;
        }

        super.addObserver(token, observer);
    }

    @Override
    public void removeObserver(Object token) {
        super.removeObserver(token);
    }

    /**
     * The Bluetooth adapter and SCO observers are registered only when permission is granted,
     * Bluetooth is supported and SCO is available off call. Otherwise adapter-off and SCO events
     * never reach this class. The speakerphone observer, the media route fallback and the poll
     * start in every case.
     */
    protected synchronized void startObserving() {

        boolean bluetoothAllowed = mOsPermissionHelper.hasBluetoothPermission();
        if (!bluetoothAllowed) {
            mLog.e(TAG, "Bluetooth devices unavailable. Missing Manifest.permission.BLUETOOTH_CONNECT permission");
        }

        //
        // Start monitoring Bluetooth adapter state.
        //
        if (bluetoothAllowed) {
            if (mOsBluetoothHelperBase.isSupported()) {
                if (mOsBluetoothHelperBase.isBluetoothScoAvailableOffCall()) {
                    // Both callbacks run on mExecutor, not on the thread that called
                    // startObserving.
                    mOsBluetoothHelperBase.observeBluetoothAdapterState(mToken,
                            state -> onBluetoothAdapterStateChanged(state),
                            mExecutor);

                    //
                    // Start monitoring Bluetooth SCO state.
                    //
                    mOsBluetoothHelperBase.observeBluetoothScoAudioState(mToken,
                            state -> onBluetoothScoAudioStateChanged(state),
                            mExecutor);
                }
            }
        }

        mOsAudioManagerHelperBase.observerSpeakerphoneState(mToken, mExecutor);

        mMediaRouteFallback.startObserving();

        //
        // Start a periodic task that will monitor audio route changes. It replaces the task of an
        // earlier start, as stopObserving cancels only the one held.
        //
        if (mMonitorAudioRouteTask != null) {
            mMonitorAudioRouteTask.cancel(false);
        }
        // With a fixed delay, the next run is scheduled only after the current one ends, so runs
        // never overlap. A run that throws would stop later runs, which is why
        // monitorAudioRouteChanges catches its exceptions.
        mMonitorAudioRouteTask = mExecutor.scheduleWithFixedDelay(
                Task.create("AudioDevicesManagerBase.monitorAudioRouteChanges()", this::monitorAudioRouteChanges),
                CHECK_AUDIO_ROUTE_TASK_INIT_DELAY_MILLIS,
                CHECK_AUDIO_ROUTE_TASK_INTERVAL_MILLIS,
                TimeUnit.MILLISECONDS);

        mLog.i(TAG, "Start monitoring system audio route. interval=" + CHECK_AUDIO_ROUTE_TASK_INTERVAL_MILLIS + "[ms]");
    }

    /**
     * Ends the OS registrations and the poll but leaves the device slots, the route and
     * mLastDeviceList as they are, so startObserving can be called again later.
     */
    protected synchronized void stopObserving() {
        mMediaRouteFallback.stopObserving();

        //
        // Stop monitor task and observers.
        //
        mOsBluetoothHelperBase.stopObserve(mToken);
        mOsAudioManagerHelperBase.stopObserve(mToken);

        // Passing true lets the cancel interrupt a run that is in progress.
        mMonitorAudioRouteTask.cancel(true);

        mLog.i(TAG, "Stop monitoring system audio route");
    }

    /**
     * mDestroyed is set first so that handlers already past their first check bail out at the
     * check inside the lock. The poll, if still scheduled, returns on each run for the same
     * reason.
     */
    protected synchronized void destroy() {
        mDestroyed = true;
        mLog.i(TAG, "Destroying");

        super.removeAllObservers();

        // Native code may destroy without stop(): the OS registrations end here too.
        mMediaRouteFallback.stopObserving();
        mOsBluetoothHelperBase.stopObserve(mToken);
        mOsAudioManagerHelperBase.stopObserve(mToken);

        // Leaves the OS with speakerphone off and SCO off and stopped, the same state that
        // setActualRoute(null) produces.
        mOsAudioManagerHelperBase.setSpeakerphoneOn(false);

        mOsBluetoothHelperBase.setBluetoothScoOn(false);
        mOsBluetoothHelperBase.stopBluetoothSco();

        // After this, getDevices returns an empty list.
        mLastDeviceList = Utils.emptyList();
    }

    /**
     * Returns a copy made under mMutex, so callers never hold the list object that
     * updateDeviceList compares against. A null copy falls back to an empty list.
     */
    protected List<AudioDeviceInfo> getDevices() {
        synchronized (mMutex) {
            final List<AudioDeviceInfo> copy = Utils.deepCopy(mLastDeviceList);
            return (copy != null) ? copy : Utils.emptyList();
        }
    }

    /**
     * Returns true only when updateDeviceList reports a changed list and observers were notified.
     * The route may still have been applied when it returns false. When not paused, the target is
     * compared with the OS-derived route, and the OS switches are changed. When paused, the target
     * is compared with the stored route, and only the record and the active flags change;
     * resumeAudio applies them later. setCallBack runs before the change and listenerCallBack
     * after it, both while holding mMutex.
     */
    protected boolean setAudioRoute(int deviceType, Runnable setCallBack, Runnable listenerCallBack) {
        if (mDestroyed) {
            return false;
        }

        List<AudioDeviceInfo> deviceList = null;

        synchronized (mMutex) {
            if (mDestroyed) {
                return false;
            }

            // An unknown type, or a kind with no device present, returns false without touching
            // the OS.
            AudioDeviceInfo targetDevice = findDeviceByType(deviceType);

            if (targetDevice == null) {
                return false;
            }

            if (!isPaused()) {
                // Compares against findCurrentAudioRoute rather than mCurrentAudioRoute, so a
                // route the OS already uses counts as set even if this class never recorded it.
                if (findCurrentAudioRoute().equals(targetDevice)) {
                    Log.i(TAG, "Audio route already set: " + targetDevice);
                    return false;
                }

                mLog.i(TAG, "Force set audio route to " + targetDevice);

                if (setCallBack != null) {
                    setCallBack.run();
                }

                // Switches the OS first, then records the route, so the stored route describes
                // what was requested of the OS.
                setActualRoute(targetDevice);

                mCurrentAudioRoute = targetDevice;

                setActiveDevice(targetDevice.type());

            } else {
                if (mCurrentAudioRoute.equals(targetDevice)) {
                    Log.i(TAG, "Audio route already set: " + targetDevice);
                    return false;
                }

                mLog.i(TAG, "Force set audio route to " + targetDevice);

                if (setCallBack != null) {
                    setCallBack.run();
                }

                mCurrentAudioRoute = targetDevice;

                setActiveDevice(targetDevice.type());
            }

            if (listenerCallBack != null) {
                listenerCallBack.run();
            }

            // The list is built while still holding the lock, so it reflects the active flags just
            // set. Notification waits until the lock is released.
            deviceList = updateDeviceList();

        }

        if (deviceList != null) {
            notifyDeviceList(deviceList);
            return true;
        }

        return false;
    }

    /**
     * Speaker: SCO is stopped and turned off before speakerphone is turned on. Bluetooth:
     * speakerphone goes off and SCO on, and SCO is started only if the audio link is not yet
     * connected. Any other type, and null as used by pauseAudio, turns both speakerphone and SCO
     * off.
     */
    protected void setActualRoute(AudioDeviceInfo deviceToSet) {

        if (deviceToSet != null) {
            if (deviceToSet.isTypeBuiltinSpeaker()) {
                mOsBluetoothHelperBase.stopBluetoothSco();
                mOsBluetoothHelperBase.setBluetoothScoOn(false);
                mOsAudioManagerHelperBase.setSpeakerphoneOn(true);
            } else if (deviceToSet.isTypeBluetoothSco()) {
                mOsAudioManagerHelperBase.setSpeakerphoneOn(false);
                mOsBluetoothHelperBase.setBluetoothScoOn(true);
                if (!mOsBluetoothHelperBase.isBluetoothAudioConnected()) {
                    mOsBluetoothHelperBase.startBluetoothSco();
                }
            } else {
                mOsAudioManagerHelperBase.setSpeakerphoneOn(false);
                mOsBluetoothHelperBase.setBluetoothScoOn(false);
                mOsBluetoothHelperBase.stopBluetoothSco();
            }
        } else {
            mOsBluetoothHelperBase.stopBluetoothSco();
            mOsBluetoothHelperBase.setBluetoothScoOn(false);
            mOsAudioManagerHelperBase.setSpeakerphoneOn(false);
        }
    }

    /**
     * Acts only on the change into the fully paused state. Example: pausing INPUT and then OUTPUT
     * does the work on the second call only; a third pause does nothing. mCurrentAudioRoute is
     * kept so resumeAudio can restore it.
     */
    protected void pauseAudio(AudioRouteDirection audioRouteDirection) {
        synchronized (mMutex) {

            if (audioRouteDirection == AudioRouteDirection.NONE) {
                return;
            }

            if (!pauseDirection(audioRouteDirection)) {
                return;
            }

            Log.i(TAG, "Pausing audio route: " + mCurrentAudioRoute.name());

            // Clears the OS route while mCurrentAudioRoute keeps the intended one;
            // findCurrentAudioRoute reads that record while paused.
            setActualRoute(null);

            mMediaRouteFallback.stopObserving();
        }
    }

    /**
     * Acts only on the change out of the fully paused state. Example: with both paused, resuming
     * INPUT alone already restores the route, and a later resume of OUTPUT does nothing. The
     * fallback observer starts before the route is applied again.
     */
    protected void resumeAudio(AudioRouteDirection audioRouteDirection) {
        synchronized (mMutex) {

            if (audioRouteDirection == AudioRouteDirection.NONE) {
                return;
            }

            if (!resumeDirection(audioRouteDirection)) {
                return;
            }

            Log.i(TAG, "Resuming audio route: " + mCurrentAudioRoute.name());

            mMediaRouteFallback.startObserving();

            setActualRoute(mCurrentAudioRoute);
        }
    }


    /**
     * The return value reports only the change from not paused to paused, so callers react once
     * however many directions are added. NONE and other values change no flag.
     */
    protected boolean pauseDirection(AudioRouteDirection audioRouteDirection) {
        final boolean wasPaused = isPaused();

        switch (audioRouteDirection) {

            case INPUT:
                mInputPaused = true;
                break;
            case OUTPUT:
                mOutputPaused = true;
                break;
            case INPUT_AND_OUTPUT:
                mInputPaused = true;
                mOutputPaused = true;
                break;
            default:
                break;
        }

        final boolean isPaused = isPaused();

        // Even if multiple directions have been set to paused,
        // return true if the paused state has changed from false to true.
        return !wasPaused && isPaused;
    }

    /**
     * Example: with both paused, resuming OUTPUT makes wasPaused true and isPaused false, so it
     * returns true. Resuming INPUT afterwards gives false, because the state was already not
     * paused.
     */
    protected boolean resumeDirection(AudioRouteDirection audioRouteDirection) {

        final boolean wasPaused = isPaused();
        switch (audioRouteDirection) {
            case INPUT:
                mInputPaused = false;
                break;
            case OUTPUT:
                mOutputPaused = false;
                break;
            case INPUT_AND_OUTPUT:
                mInputPaused = false;
                mOutputPaused = false;
                break;
            default:
                break;
        }

        boolean isPaused = isPaused();

        // Even if multiple directions have been set to resumed,
        // return true if the paused state has changed from true to false.
        return wasPaused && !isPaused;
    }

    /**
     * Pausing a single direction does not count as paused anywhere in this class. The route stays
     * applied and the poll keeps running.
     */
    protected boolean isPaused() {
        return mInputPaused && mOutputPaused;
    }

    /**
     * Uses the shared handler pattern: check mDestroyed, update the slot under mMutex, recompute
     * the route, build the list, then notify outside the lock if the list changed.
     */
    protected void onWiredHeadsetPlugStateChanged(WiredHeadsetPlugState plugState) {
        if (mDestroyed) {
            return;
        }

        mLog.i(TAG, "On wired plug state changed. state=" + plugState);

        List<AudioDeviceInfo> deviceList = null;

        synchronized (mMutex) {
            if (mDestroyed) {
                return;
            }

            handleWiredHeadsetPlugState(plugState);

            // The route is recomputed with the new wired slot. Under the speakerphone fallback,
            // this can switch an earpiece route to the speaker.
            setCurrentDevice();

            deviceList = updateDeviceList();
        }

        if (deviceList != null) {
            notifyDeviceList(deviceList);
        }
    }

    /**
     * The first entry is at most one of wired headset, headphones, USB or earpiece, taking the
     * first present in that order; the speaker and then Bluetooth follow. Example: headset and USB
     * plugged in, earpiece, speaker and no Bluetooth give [headset, speaker].
     */
    private List<AudioDeviceInfo> buildAvailableDeviceList() {
        // Entries are added to this list, so Utils.emptyList() must return a new, mutable list
        // each time.
        List<AudioDeviceInfo> audioDevices = Utils.emptyList();

        //
        // The most prioritized audio device is at the beginning.
        //
        if (mWiredHeadsetDevice != null) {
            audioDevices.add(mWiredHeadsetDevice);
        } else if (mWiredHeadphonesDevice != null) {
            audioDevices.add(mWiredHeadphonesDevice);
        } else if (mUsbDevice != null) {
            audioDevices.add(mUsbDevice);
        } else if (mBuiltInEarpieceDevice != null) {
            audioDevices.add(mBuiltInEarpieceDevice);
        }

        if (mBuiltInSpeakerDevice != null) {
            audioDevices.add(mBuiltInSpeakerDevice);
        }
        if (mBluetoothHeadsetDevice != null) {
            audioDevices.add(mBluetoothHeadsetDevice);
        }
        return Utils.deepCopy(audioDevices);
    }

    /**
     * Does nothing after destroy or for a null list, which updateDeviceList returns when nothing
     * changed. An exception from an observer is logged instead of passed on, so the calling
     * handler or poll run finishes normally.
     */
    protected void notifyDeviceList(List<AudioDeviceInfo> deviceList) {
        if (mDestroyed) {
            return;
        }

        if (deviceList == null) {
            return;
        }

        try {
            mLog.d(TAG, "Notify a change of device list");

            notifyOnEvent(deviceList);
        } catch (Exception ex) {
            Log.w(TAG, ex);
        }
    }

    /**
     * Callers hold mMutex, so the compare and the store happen as one step. When the lists differ
     * by equals, the new list is stored and returned; otherwise null is returned, meaning there is
     * nothing to notify.
     */
    protected List<AudioDeviceInfo> updateDeviceList() {
        List<AudioDeviceInfo> availableList = buildAvailableDeviceList();

        if (!availableList.equals(mLastDeviceList)) {
            mLog.d(TAG, "Device list changed." +
                    "\nNew list: " + availableList +
                    "\nOld list: " + mLastDeviceList);
            mLastDeviceList = availableList;
            return availableList;
        }

        // No list change.
        return null;
    }

    /**
     * 3, 4 and 11 are the wired-headset, headphones and USB types set by the toAudioDevice
     * builders. An unmatched type, or a kind whose slot is null, gives null.
     */
    protected AudioDeviceInfo findDeviceByType(int deviceType) {
        switch (deviceType) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return mBuiltInEarpieceDevice;
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return mBuiltInSpeakerDevice;
            case 3:
                return mWiredHeadsetDevice;
            case 4:
                return mWiredHeadphonesDevice;
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return mBluetoothHeadsetDevice;
            case 11:
                return mUsbDevice;
            default:
                return null;
        }
    }

    /**
     * Derives the route from OS state. Speakerphone wins first. Bluetooth counts while its audio
     * link is connected or SCO has been started for it and not stopped, as the link may take a
     * while to connect. While paused, the OS route was cleared on purpose by setActualRoute(null),
     * so the stored mCurrentAudioRoute, once there is one, tells instead whether the speaker or
     * Bluetooth is on. The
     * earpiece is used only if nothing else is present. Returns null only when there is no
     * speaker either.
     */
    protected AudioDeviceInfo findCurrentAudioRoute() {
        // Example: paused with the speaker recorded, this returns the speaker even though
        // setActualRoute(null) turned speakerphone off. If no route was ever recorded, the OS
        // state is read even while paused.
        final boolean paused = isPaused() && mCurrentAudioRoute != null;
        if (paused ? mCurrentAudioRoute.isTypeBuiltinSpeaker() : mOsAudioManagerHelperBase.getSpeakerphoneOnState()) {
            return mBuiltInSpeakerDevice;
        }
        // The conditional binds as paused ? stored-is-Bluetooth : (link connected || SCO started),
        // so the two OS checks apply only when not paused.
        if ((mBluetoothHeadsetDevice != null) && (paused ? mCurrentAudioRoute.isTypeBluetoothSco()
                : mOsBluetoothHelperBase.isBluetoothAudioConnected() || mOsBluetoothHelperBase.isBluetoothScoStarted())) {
            return mBluetoothHeadsetDevice;
        }
        if (mWiredHeadsetDevice != null) {
            return mWiredHeadsetDevice;
        }
        if (mWiredHeadphonesDevice != null) {
            return mWiredHeadphonesDevice;
        }
        if (mUsbDevice != null) {
            return mUsbDevice;
        }
        if (mBuiltInEarpieceDevice != null) {
            return mBuiltInEarpieceDevice;
        }
        return mBuiltInSpeakerDevice;
    }

    /**
     * Returns the first slot marked active, checking them in a fixed order. If none is marked, it
     * throws IllegalStateException; in monitorAudioRouteChanges that is caught and logged, so such
     * a poll run changes nothing.
     */
    private AudioDeviceInfo getActiveDevice() {
        if (mBuiltInEarpieceDevice != null && mBuiltInEarpieceDevice.isActive()) {
            return mBuiltInEarpieceDevice;
        }

        if (mBuiltInSpeakerDevice != null && mBuiltInSpeakerDevice.isActive()) {
            return mBuiltInSpeakerDevice;
        }

        if (mWiredHeadsetDevice != null && mWiredHeadsetDevice.isActive()) {
            return mWiredHeadsetDevice;
        }

        if (mWiredHeadphonesDevice != null && mWiredHeadphonesDevice.isActive()) {
            return mWiredHeadphonesDevice;
        }

        if (mBluetoothHeadsetDevice != null && mBluetoothHeadsetDevice.isActive()) {
            return mBluetoothHeadsetDevice;
        }

        if (mUsbDevice != null && mUsbDevice.isActive()) {
            return mUsbDevice;
        }

        // This state should never happen.
        throw new IllegalStateException("No device is selected. The state is not allowed.");
    }

    /**
     * Each present slot becomes active exactly when its type equals the argument. A type with no
     * present slot leaves every slot inactive, and getActiveDevice then throws.
     */
    protected void setActiveDevice(int type) {
        if (mBuiltInEarpieceDevice != null) {
            mBuiltInEarpieceDevice.setIsActive(mBuiltInEarpieceDevice.type() == type);
        }

        if (mBuiltInSpeakerDevice != null) {
            mBuiltInSpeakerDevice.setIsActive(mBuiltInSpeakerDevice.type() == type);
        }

        if (mWiredHeadsetDevice != null) {
            mWiredHeadsetDevice.setIsActive(mWiredHeadsetDevice.type() == type);
        }

        if (mWiredHeadphonesDevice != null) {
            mWiredHeadphonesDevice.setIsActive(mWiredHeadphonesDevice.type() == type);
        }

        if (mBluetoothHeadsetDevice != null) {
            mBluetoothHeadsetDevice.setIsActive(mBluetoothHeadsetDevice.type() == type);
        }

        if (mUsbDevice != null) {
            mUsbDevice.setIsActive(mUsbDevice.type() == type);
        }
    }

    /**
     * Callers hold mMutex. Returns false only when findCurrentAudioRoute gives null, that is, when
     * no speaker or any other device is present. In that case no active flag or route is changed.
     */
    protected boolean setCurrentDevice() {
        mLog.d(TAG, "Setting current device");

        final AudioDeviceInfo deviceInfo = findCurrentAudioRoute();

        if (deviceInfo != null) {
            AudioDeviceInfo currentDevice = deviceInfo;

            if (mFallbackDevice == FALLBACK_DEVICE_SPEAKERPHONE) {
                if (currentDevice.isTypeBuiltinEarpiece()) {
                    mLog.i(TAG, "Fallback to speakerphone");
                    // The caller already holds mMutex and Java monitors are reentrant, so this
                    // nests instead of blocking. setAudioRoute updates mLastDeviceList and
                    // notifies while mMutex is still held, so the caller's own updateDeviceList
                    // afterwards may return null.
                    this.setAudioRoute(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, null, null);
                    // The speaker slot is read again rather than relying on setAudioRoute's
                    // result, which is false whenever the list did not change even if the route
                    // was applied.
                    currentDevice = findDeviceByType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
                }
            }

            mLog.d(TAG, "Current device is: " + currentDevice.toString());

            // Marks the device active before storing it as the route, so the active flags and
            // mCurrentAudioRoute agree when the caller builds the list.
            setActiveDevice(currentDevice.type());

            mCurrentAudioRoute = currentDevice;

            return true;
        }

        return false;
    }

    /**
     * The headset and headphones slots never both hold a device. A null or unplugged state clears
     * both. This only updates the slots; recomputing the route and notifying are left to the
     * caller.
     */
    protected void handleWiredHeadsetPlugState(WiredHeadsetPlugState plugState) {
        if (plugState != null && plugState.isPlugged()) {

            if (plugState.hasMicrophone()) {
                mWiredHeadsetDevice = toAudioDevice(plugState);
                mWiredHeadphonesDevice = null;

            } else {
                mWiredHeadphonesDevice = toAudioDevice(plugState);
                mWiredHeadsetDevice = null;
            }
        } else {
            mWiredHeadphonesDevice = null;
            mWiredHeadsetDevice = null;
        }
    }

    /**
     * Updates only the USB slot; unlike onUsbDeviceChanged, it neither recomputes the route nor
     * notifies.
     */
    protected void handleUsbDevice(OsUsbDevice device) {
        if (device != null) {
            mUsbDevice = toAudioDevice(device);
        } else {
            mUsbDevice = null;
        }
    }

    /**
     * Only TURNING_OFF and OFF are handled, by dropping the Bluetooth slot. Turning on adds
     * nothing; a headset appears only through a CONNECTED headset event.
     */
    private void onBluetoothAdapterStateChanged(BluetoothAdapterState adapterState) {
        if (mDestroyed) {
            return;
        }

        mLog.i(TAG, "On Bluetooth adapter state changed. state=" + adapterState);

        List<AudioDeviceInfo> deviceList = null;

        switch (adapterState.state()) {
            case TURNING_OFF:
            case OFF:
                synchronized (mMutex) {
                    if (mDestroyed) {
                        return;
                    }

                    mBluetoothHeadsetDevice = null;

                    setCurrentDevice();

                    deviceList = updateDeviceList();
                }

                if (deviceList != null) {
                    notifyDeviceList(deviceList);
                }
                break;

            default:
                break;
        }
    }

    /**
     * On DISCONNECTING or DISCONNECTED, the slot is cleared only if it is already empty or matches
     * the event's device by type, input id and output id. Example: a headset built from a
     * BluetoothDevice has ids 8 and 9, so any such disconnect clears it. CONNECTED replaces the
     * slot. Other states are ignored.
     */
    protected void onBluetoothHeadsetConnectionStateChanged(BluetoothHeadsetConnectionState headsetConnectionState) {
        if (mDestroyed) {
            return;
        }

        mLog.i(TAG, "On Bluetooth headset connection state changed. state=" + headsetConnectionState);

        List<AudioDeviceInfo> deviceList = null;

        switch (headsetConnectionState.state()) {
            case DISCONNECTING:
            case DISCONNECTED:
                synchronized (mMutex) {
                    if (mDestroyed) {
                        return;
                    }

                    AudioDeviceInfo deviceInfo;
                    // When the event carries a BluetoothDevice, the fixed-id builder is used;
                    // otherwise the OS sink and source devices supply the ids.
                    if (headsetConnectionState.bluetoothDevice() != null) {
                        deviceInfo = toBluetoothAudioDevice(headsetConnectionState.bluetoothDevice());
                    } else {
                        deviceInfo = toBluetoothAudioDevice(headsetConnectionState.sinkDevice(),
                                headsetConnectionState.sourceDevice());
                    }

                    // Clearing an already empty slot still recomputes the route and may notify.
                    if (mBluetoothHeadsetDevice == null ||
                            (deviceInfo.type() == mBluetoothHeadsetDevice.type() &&
                                    deviceInfo.inputId() == mBluetoothHeadsetDevice.inputId() &&
                                    deviceInfo.outputId() == mBluetoothHeadsetDevice.outputId())) {

                        mBluetoothHeadsetDevice = null;

                        setCurrentDevice();

                        deviceList = updateDeviceList();
                    }
                }

                if (deviceList != null) {
                    notifyDeviceList(deviceList);
                }
                break;

            case CONNECTED:
                synchronized (mMutex) {
                    if (mDestroyed) {
                        return;
                    }

                    if (headsetConnectionState.bluetoothDevice() != null) {
                        mBluetoothHeadsetDevice = toBluetoothAudioDevice(headsetConnectionState.bluetoothDevice());
                    } else {
                        mBluetoothHeadsetDevice = toBluetoothAudioDevice(headsetConnectionState.sinkDevice(),
                                headsetConnectionState.sourceDevice());
                    }

                    // If no route could be found at all, the new headset is still marked active so
                    // getActiveDevice has a device to return.
                    if (!setCurrentDevice()) {
                        setActiveDevice(mBluetoothHeadsetDevice.type());
                    }

                    deviceList = updateDeviceList();
                }

                if (deviceList != null) {
                    notifyDeviceList(deviceList);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Changes only the SCO switches, never the device list or the route. The first broadcast,
     * which repeats the current state when the receiver is registered, is skipped so that only
     * real changes act. Both cases act only if SCO was started.
     */
    private void onBluetoothScoAudioStateChanged(BluetoothScoAudioState scoAudioState) {

        if (mDestroyed) {
            return;
        }

        if (scoAudioState.isInitialStickyBroadcast()) {
            return;
        }

        mLog.i(TAG, "On Bluetooth SCO audio state changed. state=" + scoAudioState);

        switch (scoAudioState.state()) {
            case CONNECTED:
                synchronized (mMutex) {
                    if (mDestroyed) {
                        return;
                    }

                    // Do we have the sco headset and got the app audio running on
                    // Bluetooth SCO?
                    if (mOsBluetoothHelperBase.isBluetoothScoStarted()) {
                        mLog.d(TAG, "Request use of Bluetooth SCO headset for communications");

                        // Set the SCO headset as the preferred communications device.
                        mOsBluetoothHelperBase.setBluetoothScoOn(true);
                    }
                }
                break;

            case DISCONNECTED:
                synchronized (mMutex) {
                    if (mDestroyed) {
                        return;
                    }

                    // Do we have the sco headset and got the app audio running on
                    // Bluetooth SCO?
                    if (mOsBluetoothHelperBase.isBluetoothScoStarted()) {
                        mLog.d(TAG, "Request turn off Bluetooth SCO headset for communications");

                        mOsBluetoothHelperBase.setBluetoothScoOn(false);

                        // SCO is turned off before it is stopped, the same order destroy uses.
                        mOsBluetoothHelperBase.stopBluetoothSco();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Follows the same pattern as the wired plug handler. A null device removes the USB slot.
     */
    protected void onUsbDeviceChanged(OsUsbDevice device) {
        if (mDestroyed) {
            return;
        }

        mLog.i(TAG, "On USB device changed. device=" + device);

        List<AudioDeviceInfo> deviceList = null;

        synchronized (mMutex) {

            if (mDestroyed) {
                return;
            }

            if (device != null) {
                mUsbDevice = toAudioDevice(device);
            } else {
                mUsbDevice = null;
            }

            // The route is recomputed with the new USB slot before the list is built, so the
            // active flags in the list match it.
            setCurrentDevice();

            deviceList = updateDeviceList();
        }

        if (deviceList != null) {
            notifyDeviceList(deviceList);
        }
    }

    /**
     * Runs every 500 ms and does nothing while fully paused. When the active slot differs from the
     * OS-derived route, it adopts the OS route, applies the speakerphone fallback, and notifies if
     * the list changed. The catch keeps an exception, such as the one from getActiveDevice, from
     * ending this run abnormally, which would stop the periodic task.
     */
    private void monitorAudioRouteChanges() {
        if (mDestroyed) {
            return;
        }

        List<AudioDeviceInfo> deviceList = null;

        synchronized (mMutex) {
            if (mDestroyed) {
                return;
            }

            if (!isPaused()) {
                try {
                    AudioDeviceInfo currentAudioRoute = findCurrentAudioRoute();

                    // Compares the active slot with the OS-derived route, so a route changed
                    // outside this class is picked up here.
                    if (!getActiveDevice().equals(currentAudioRoute)) {

                        if (currentAudioRoute != null) {

                            AudioDeviceInfo newCurrentDevice = currentAudioRoute;

                            if (mFallbackDevice == FALLBACK_DEVICE_SPEAKERPHONE) {
                                mLog.i(TAG, "Audio route change detected. New audio route " + newCurrentDevice);

                                if (newCurrentDevice.isTypeBuiltinEarpiece()) {
                                    mLog.i(TAG, "Fallback to speakerphone");
                                    // Same reentrant call as in setCurrentDevice. It notifies
                                    // while mMutex is held.
                                    this.setAudioRoute(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, null, null);
                                    newCurrentDevice = findDeviceByType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
                                }

                            }

                            setActiveDevice(newCurrentDevice.type());

                            mCurrentAudioRoute = newCurrentDevice;
                        }

                        // Reached even when the OS route is null, so the list is still rebuilt and
                        // any change is reported.
                        deviceList = updateDeviceList();
                    }
                } catch (Exception ex) {
                    mLog.e(TAG, ex.toString());
                }
            }
        }

        if (deviceList != null) {
            notifyDeviceList(deviceList);
        }
    }

    /**
     * Builds a multi-line text: indent prefixes each line at the current level, and spaces is
     * added once for each level of nesting. The fields are read without taking mMutex.
     */
    public String dump(String indent, String spaces) {
        StringBuilder sb = new StringBuilder();

        sb.append(indent).append("mToken: ").append(mToken.toString()).append('\n');
        sb.append(indent).append("mExecutor: ").append(mExecutor.toString()).append('\n');
        sb.append(indent).append("mDestroyed: ").append(mDestroyed).append('\n');
        sb.append(indent).append("LastDeviceList: ").append('\n');
        sb.append(indent).append("{").append('\n');
        for (AudioDeviceInfo deviceInfo : mLastDeviceList) {
            sb.append(indent + spaces).append("{").append('\n');
            sb.append(deviceInfo.dump(indent + spaces + spaces, spaces)).append('\n');
            sb.append(indent + spaces).append("}").append('\n');
        }
        sb.append(indent).append("}").append('\n');
        sb.append(indent).append("mBuiltInEarpieceDevice:").append('\n');
        sb.append(indent).append("{").append('\n');
        sb.append(mBuiltInEarpieceDevice == null ? "null" : mBuiltInEarpieceDevice.dump(indent + spaces, spaces)).append('\n');
        sb.append(indent).append("}").append('\n');
        sb.append(indent).append("mBuiltInSpeakerDevice:").append('\n');
        sb.append(indent).append("{").append('\n');
        sb.append(mBuiltInSpeakerDevice != null ? mBuiltInSpeakerDevice.dump(indent + spaces, spaces) : "null").append('\n');
        sb.append(indent).append("}").append('\n');
        sb.append(indent).append("OsAudioManagerHelper: ").append('\n');
        sb.append(indent).append("{").append('\n');
        sb.append(mOsAudioManagerHelperBase.dump(indent + spaces, spaces)).append('\n');
        sb.append(indent).append("}").append('\n');
        sb.append(indent).append("OsBluetoothHelper: ").append('\n');
        sb.append(indent).append("{").append('\n');
        sb.append(mOsBluetoothHelperBase.dump(indent + spaces, spaces)).append('\n');
        sb.append(indent).append("}").append('\n');
        sb.append(indent).append("Monitor Audio Route Task: ").append('\n');
        sb.append(indent).append("{").append('\n');
        sb.append(indent + spaces).append(mMonitorAudioRouteTask.toString()).append('\n');
        sb.append(indent).append("}").append('\n');

        return sb.toString();
    }

    @Override
    public String toString() {
        // String concatenation prints any null field as null instead of failing.
        return "AudioDevicesManagerBase" + '{' +
                "mToken=" + mToken +
                ", mExecutor=" + mExecutor +
                ", mOsAudioManagerHelperBase=" + mOsAudioManagerHelperBase +
                ", mOsBluetoothHelperBase=" + mOsBluetoothHelperBase +
                ", mMonitorAudioRouteTask=" + mMonitorAudioRouteTask +
                ", mBluetoothHeadsetProfile=" + mBluetoothHeadsetProfile +
                ", mBuiltInEarpieceDevice=" + mBuiltInEarpieceDevice +
                ", mBuiltInSpeakerDevice=" + mBuiltInSpeakerDevice +
                ", mWiredHeadsetDevice=" + mWiredHeadsetDevice +
                ", mWiredHeadphonesDevice=" + mWiredHeadphonesDevice +
                ", mBluetoothHeadsetDevice=" + mBluetoothHeadsetDevice +
                ", mUsbDevice=" + mUsbDevice +
                ", mLastDeviceList=" + mLastDeviceList +
                ", mDestroyed=" + mDestroyed +
                '}';
    }
}
