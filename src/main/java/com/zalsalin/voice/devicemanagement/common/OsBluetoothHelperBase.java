/*
 * Shared base for the Bluetooth helpers: the constructor takes the adapter from BluetoothManager
 * and asks for the HEADSET profile proxy, which arrives later through mProfileListener into
 * mBluetoothHeadset. Subclasses close and reopen that proxy with closeHeadsetProfile and
 * reopenHeadsetProfile, which track it with mBluetoothHeadsetClosed. startBluetoothSco and
 * stopBluetoothSco switch SCO through AudioManager and then block, polling
 * isBluetoothAudioConnected until the headset reports the new state or a retry limit is hit. The
 * observe methods register broadcast listeners keyed by an observer object, parse each intent into
 * a state object and drop ones that fail to parse; headset proxy observers go to a lazily created
 * BluetoothHeadsetProxy. Without an adapter the observe methods return without registering
 * anything.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalsalin.voice.devicemanagement.NLog;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Base Bluetooth helper shared by the API specific implementations.
 *
 * @see BluetoothProfile.ServiceListener
 */
public class OsBluetoothHelperBase {
    private static final String TAG = "OsBluetoothHelperBase";
    @NonNull
    protected final Context mContext;
    @NonNull
    protected final ExecutorService mExecutor;
    @NonNull
    protected final NLog mLog;

    @NonNull
    protected BluetoothManager mBluetoothManager;
    /**
     * Null when the device has no Bluetooth adapter; isSupported is exactly this null test, and
     * every dereference here sits behind it.
     */
    @Nullable
    protected final BluetoothAdapter mBluetoothAdapter;
    @NonNull
    protected final AudioManager mAudioManager;
    @NonNull
    protected final IntentReceivers mIntentReceivers;

    /**
     * Null right after construction until onServiceConnected runs, after onServiceDisconnected,
     * and after closeHeadsetProfile.
     */
    @Nullable
    protected BluetoothHeadset mBluetoothHeadset;
    /**
     * Created on the first observeBluetoothHeadsetProxy call with an adapter present and then
     * shared by all observers of this helper.
     */
    @Nullable
    protected BluetoothHeadsetProxy mBluetoothHeadsetProxy;
    /**
     * Set when closeHeadsetProfile closed the headset profile proxy, so that
     * reopenHeadsetProfile opens it again.
     */
    private boolean mBluetoothHeadsetClosed = false;

    /**
     * Records that this helper called startBluetoothSco without a matching stop, not whether the
     * SCO link is really up; volatile so isBluetoothScoStarted can read it without the lock.
     */
    private volatile boolean mBluetoothScoStarted = false;
    /**
     * Written by subclasses when a headset connects or disconnects and read by dump; null until
     * the first such event.
     */
    protected BluetoothHeadsetConnectionState mHeadsetConnectionState;

    /**
     * Keeps track of the Bluetooth headset profile proxy
     */
    private final BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(final int profileType, final BluetoothProfile bluetoothProfile) {
            // Only the HEADSET profile is requested, so other profile types are ignored.
            if (profileType == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = (BluetoothHeadset) bluetoothProfile;
            }
        }

        @Override
        public void onServiceDisconnected(final int profileType) {
            if (profileType == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = null;
            }
        }
    };

    /**
     * Create the Bluetooth helper for the Android Bluetooth API
     *
     * @param context         Android context contains state of application &amp; configuration
     * @param executorService ExecutorService used by the headset proxy
     * @param log             inject the NLog logger for understandable console output
     */
    public OsBluetoothHelperBase(@NonNull final Context context, @NonNull final ExecutorService executorService, @NonNull final NLog log) {
        Objects.requireNonNull(context);
        mContext = context;
        Objects.requireNonNull(executorService);
        mExecutor = executorService;
        Objects.requireNonNull(log);
        mLog = log;

        mBluetoothManager = (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (null != mBluetoothAdapter) {
            // The request is asynchronous: it returns at once and the proxy comes later in
            // onServiceConnected, so mBluetoothHeadset is still null when the constructor ends.
            mBluetoothAdapter.getProfileProxy(context, mProfileListener, BluetoothProfile.HEADSET);
        } else {
            mLog.i(TAG, "Bluetooth is not supported");
        }

        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mIntentReceivers = new IntentReceivers(context);
    }

    /**
     * Opens the headset profile proxy again when closeHeadsetProfile closed it.
     */
    protected void reopenHeadsetProfile() {
        // Reopens only after closeHeadsetProfile actually closed a bound proxy; otherwise the
        // proxy requested in the constructor is left as it is. mBluetoothAdapter is dereferenced
        // here, so callers check isSupported first.
        if (mBluetoothHeadsetClosed) {
            mBluetoothHeadsetClosed = false;
            mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.HEADSET);
        }
    }

    /**
     * Closes the helper-wide headset profile proxy, if it is bound, until reopenHeadsetProfile.
     */
    protected void closeHeadsetProfile() {
        // When the proxy was never bound nothing is closed and the flag stays false, so a later
        // reopenHeadsetProfile does nothing.
        if (mBluetoothHeadset != null) {
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
            mBluetoothHeadset = null;
            mBluetoothHeadsetClosed = true;
        }
    }

    /**
     * @return {@code true} if the device has a Bluetooth adapter
     */
    public boolean isSupported() {
        if (null == mBluetoothAdapter) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks if device Bluetooth adapter up and running or not
     *
     * @return {@code true} if bluetooth is enabled on device
     */
    public boolean isEnabled() {
        // The short-circuit keeps a missing adapter from being dereferenced.
        return isSupported() && mBluetoothAdapter.isEnabled();
    }

    public boolean isBluetoothScoOn() {
        return mAudioManager.isBluetoothScoOn();
    }

    public boolean isBluetoothScoAvailableOffCall() {
        return mAudioManager.isBluetoothScoAvailableOffCall();
    }

    public boolean isBluetoothScoStarted() {
        return mBluetoothScoStarted;
    }

    public boolean isBluetoothScoConnectedOrConnecting()
    {
        // Reads the last sticky SCO state broadcast; a missing state extra counts as disconnected.
        final Intent intent = mIntentReceivers.receive(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        final int audioState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        // A link still being set up also counts, so this is true before audio actually flows.
        return (audioState == AudioManager.SCO_AUDIO_STATE_CONNECTED) || (audioState == AudioManager.SCO_AUDIO_STATE_CONNECTING);
    }

    public void setBluetoothScoOn(final boolean on) {
        mAudioManager.setBluetoothScoOn(on);
    }

    public synchronized void startBluetoothSco()
    {
        // The flag makes a second start a no-op until stopBluetoothSco; it is set before waiting,
        // so it stays true even when the wait times out.
        if(!mBluetoothScoStarted){
            mAudioManager.startBluetoothSco();
            mLog.i(TAG, "startBluetoothSco");
            mBluetoothScoStarted = true;
            // Polls every 100 ms; attempts rises after each sleep and the loop breaks once it
            // exceeds 40, so at most 41 sleeps, about 4.1 seconds. The helper's lock is held the
            // whole time, blocking its other synchronized methods.
            int attempts = 0;
            long last_time = System.currentTimeMillis();
            while(isBluetoothAudioConnected() != true){
                mLog.i(TAG, "Wait for bluetooth SCO CONNECTED");
                try{
                    Thread.sleep(100);
                }catch (InterruptedException ignored){}

                attempts++;
                if(attempts > 40){
                    mLog.i(TAG, "Error: Start Bluetooth SCO repeated more the 100 times and still doesn't change");
                    break;
                }
            }
            long curr_time = System.currentTimeMillis();
            // The logged duration covers the whole poll, including a timed-out one.
            mLog.i(TAG, "Start Bluetooth SCO takes = " + (curr_time - last_time) + " miliseconds");

        }
    }

    public synchronized void stopBluetoothSco()
    {
        if(mBluetoothScoStarted){
            mAudioManager.stopBluetoothSco();
            mLog.i(TAG, "stopBluetoothSco");
            int attempts = 0;
            // Cleared before waiting, so a timed-out stop still leaves the helper marked as not
            // started.
            mBluetoothScoStarted = false;
            long last_time = System.currentTimeMillis();
            // Same 100 ms poll as in startBluetoothSco, with the same limit of 41 sleeps, now
            // waiting for no connected headset to report audio.
            while(isBluetoothAudioConnected() != false){
                mLog.i(TAG, "Wait for bluetooth SCO DISCONNECTED");
                try{
                    Thread.sleep(100);
                }catch (InterruptedException ignored){}

                attempts++;
                if(attempts > 40){
                    mLog.i(TAG, "Error: Stop Bluetooth SCO repeated more the 100 times and still doesn't change");
                    break;
                }
            }

            long curr_time = System.currentTimeMillis();
            mLog.i(TAG, "Stop Bluetooth SCO takes = " + (curr_time - last_time) + " miliseconds");
        }
    }

    /**
     * Returns false while the headset profile is not yet bound and when no connected headset has
     * its audio connected. While the profile is not bound, the SCO waits log on every poll.
     */
    public boolean isBluetoothAudioConnected()
    {
        // mProfileListener is a final field set at declaration, so in practice this tests only
        // whether the headset proxy is bound.
        if(mProfileListener != null && mBluetoothHeadset != null)
        {
            // Any connected device counts
            for(BluetoothDevice device : mBluetoothHeadset.getConnectedDevices())
            {
                // Returns at the first connected headset whose audio is connected; any other
                // connected headsets are not examined.
                if (mBluetoothHeadset.isAudioConnected(device)) {
                    return true;
                }
            }
            return false;
        }

        mLog.i(TAG, "Aquire Bluetooth Headset profile first");
        return false;
    }

    /**
     * Add {@code observer} to the list of observers of the Bluetooth adapter state
     */
    public synchronized void observeBluetoothAdapterState(
            @NonNull final Object observer,
            @NonNull final Observer<BluetoothAdapterState> callback,
            @NonNull final ExecutorService observerCallbackExecutor) {
        Objects.requireNonNull(observer);
        Objects.requireNonNull(callback);
        Objects.requireNonNull(observerCallbackExecutor);

        if (!isSupported()) {
            return;
        }

        // Each broadcast is parsed on the observer's executor; a ParseException drops the event
        // and the callback is never called for it.
        final IntentReceivers.OnIntentReceivedListener listener = (intent, initialSticky) -> {
            final BluetoothAdapterState state;
            try {
                state = BluetoothAdapterState.parse(intent);
            } catch (ParseException e) {
                return;
            }
            callback.onEvent(state);
        };
        // The observer object is the registration key; a subclass's stopObserve unregisters every
        // receiver registered under it.
        mIntentReceivers.register(observer, BluetoothAdapter.ACTION_STATE_CHANGED, listener, observerCallbackExecutor);
    }

    /**
     * Add {@code observer} to the list of observers of the Bluetooth headset audio state
     */
    public synchronized void observeBluetoothHeadsetAudioState(
            @NonNull final Object observer,
            @NonNull final Observer<BluetoothHeadsetAudioState> callback,
            @NonNull final ExecutorService observerCallbackExecutor) {
        Objects.requireNonNull(observer);
        Objects.requireNonNull(callback);
        Objects.requireNonNull(observerCallbackExecutor);

        if (!isSupported()) {
            return;
        }

        final IntentReceivers.OnIntentReceivedListener listener = (intent, initialSticky) -> {
            BluetoothHeadsetAudioState newState;
            try {
                newState = BluetoothHeadsetAudioState.parse(intent);
            } catch (ParseException e) {
                return;
            }

            callback.onEvent(newState);
        };
        mIntentReceivers.register(observer, BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED, listener, observerCallbackExecutor);

    }

    /**
     * Add {@code observer} to the list of observers of the Bluetooth SCO audio state
     */
    public synchronized void observeBluetoothScoAudioState(
            @NonNull final Object observer,
            @NonNull final Observer<BluetoothScoAudioState> callback,
            @NonNull final ExecutorService observerCallbackExecutor) {
        Objects.requireNonNull(observer);
        Objects.requireNonNull(callback);
        Objects.requireNonNull(observerCallbackExecutor);

        if (!isSupported()) {
            return;
        }

        final IntentReceivers.OnIntentReceivedListener listener = (intent, initialSticky) -> {
            BluetoothScoAudioState newState;
            try {
                // Unlike the other two parsers, this one also gets initialSticky, so it can tell
                // the sticky intent replayed at registration from a live change.
                newState = BluetoothScoAudioState.parse(intent, initialSticky);
            } catch (ParseException e) {
                return;
            }

            callback.onEvent(newState);
        };

        mIntentReceivers.register(observer, AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, listener, observerCallbackExecutor);
    }

    /**
     * Add {@code observer} to the observers of the Bluetooth headset proxy, creating the proxy on first use
     */
    public synchronized void observeBluetoothHeadsetProxy(@NonNull final Object observer, @NonNull final Observer<BluetoothHeadset> callback, @NonNull final Executor observerCallbackExecutor) {
        Objects.requireNonNull(observer);
        Objects.requireNonNull(callback);
        Objects.requireNonNull(observerCallbackExecutor);

        if (!isSupported()) {
            return;
        }

        if (mBluetoothHeadsetProxy == null) {
            // The proxy runs on the helper's own executor; the caller's executor is only for
            // delivering events to this observer.
            mBluetoothHeadsetProxy = new BluetoothHeadsetProxy(mContext, mExecutor);
        }

        // Wrapping the callback makes each observer get events on its own executor, named after
        // the proxy class.
        final AsyncObserver<BluetoothHeadset> asyncEventHandler = new AsyncObserver<>(BluetoothHeadsetProxy.class.getSimpleName(), callback, observerCallbackExecutor);
        mBluetoothHeadsetProxy.addObserver(observer, asyncEventHandler);
    }

    /**
     * Does nothing in the base class; subclasses stop notifications for this observer.
     *
     * @param observer the object that you don't need notifications used as key
     */
    public synchronized void stopObserve(@NonNull Object observer) {
    }

    /**
     * Several lines are read live from AudioManager and the adapter, and isBluetoothAudioConnected
     * logs a message when the headset proxy isn't bound.
     */
    public String dump(final @NonNull String indent, final @NonNull String deltaIndent) {
        final StringBuilder builder = new StringBuilder();

        builder.append(indent).append("Is Bluetooth Sco On: ").append(isBluetoothScoOn()).append('\n');
        builder.append(indent).append("Is Bluetooth Sco Available Off Call: ").append(isBluetoothScoAvailableOffCall()).append('\n');
        builder.append(indent).append("Is Bluetooth Sco Started: ").append(isBluetoothScoStarted()).append('\n');

        builder.append(indent).append("Is Bluetooth supported: ").append(isSupported()).append('\n');
        builder.append(indent).append("Is Bluetooth enabled: ").append(isEnabled()).append('\n');

        builder.append(indent).append("BluetoothHeadset: ").append(mBluetoothHeadset == null ? "null" : mBluetoothHeadset.toString()).append('\n');
        builder.append(indent).append("Is Bluetooth Audio connected: ").append(isBluetoothAudioConnected()).append('\n');

        builder.append(indent).append("Bluetooth Headset Connection State: ").append('\n');
        builder.append(indent).append("{").append('\n');
        // A missing connection state prints one indented "null" line so the braces stay balanced.
        builder.append(null == mHeadsetConnectionState ? indent + deltaIndent + "null" : mHeadsetConnectionState.dump(indent + deltaIndent, deltaIndent)).append('\n');
        builder.append(indent).append("}").append('\n');

        return builder.toString();
    }
}
