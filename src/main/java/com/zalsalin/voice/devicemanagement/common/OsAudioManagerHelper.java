/*
 * Reads wired and USB audio devices from the OS device list and watches that list for changes.
 * readWiredHeadsetPlugState and readUsbDevice each scan the current outputs and inputs through
 * findDevice and build a snapshot object. observeAudioDevices registers one AudioDeviceCallback,
 * which posts the caller's runnable to its executor when a wired or USB device changes. The audio
 * manager, intent receivers, log and stored wired state come from the base class.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.zalsalin.voice.devicemanagement.NLog;
import com.zalsalin.voice.devicemanagement.utils.Task;

import java.util.Objects;
import java.util.concurrent.ExecutorService;

/**
 * Audio manager helper for API 23 Marshmallow and newer: finds the built-in, wired and USB
 * devices among the devices the OS reports, and watches them with an {@link AudioDeviceCallback}.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class OsAudioManagerHelper extends OsAudioManagerHelperBase {

    private static final String TAG = "OsAudioManagerHelper";

    @NonNull
    private final Context mContext;
    /**
     * The single registered callback, or null when there is none; it is only changed inside the
     * synchronized observe and stop methods.
     */
    private DeviceCallback mDeviceCallback;

    public OsAudioManagerHelper(@NonNull Context context, @NonNull NLog log) {
        super(context, log);
        mContext = context;
    }

    /**
     * @return the first OS device of the given type among the outputs (or the inputs), or null
     */
    @Nullable
    public AudioDeviceInfo findDevice(int type, boolean sink) {
        // The match is the first in the order getDevices returns; when several devices share a
        // type, the rest are not seen.
        for (AudioDeviceInfo device : mAudioManager.getDevices(sink ? AudioManager.GET_DEVICES_OUTPUTS : AudioManager.GET_DEVICES_INPUTS)) {
            if (device.getType() == type) {
                return device;
            }
        }
        return null;
    }

    /**
     * Reads the wired headset or headphones the OS reports, and keeps it for dump.
     */
    @NonNull
    public WiredHeadsetPlugState readWiredHeadsetPlugState() {
        // Example: with only headphones plugged in, both headset searches give null, so
        // hasMicrophone is false. The headphones search then fills output, giving plugged true,
        // the output id set and input id 0.
        AudioDeviceInfo output = findDevice(AudioDeviceInfo.TYPE_WIRED_HEADSET, true);
        final AudioDeviceInfo input = findDevice(AudioDeviceInfo.TYPE_WIRED_HEADSET, false);
        // Computed before the headphones fallback, so only a wired-headset device in either
        // direction counts as having a microphone.
        final boolean hasMicrophone = output != null || input != null;
        if (output == null) {
            output = findDevice(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, true);
        }
        final WiredHeadsetPlugState state = new WiredHeadsetPlugState(
                output != null,
                hasMicrophone,
                output != null ? output.getProductName().toString() : null,
                input != null ? input.getId() : 0,
                output != null ? output.getId() : 0,
                input,
                output);
        mWiredHeadsetState = state;
        return state;
    }

    /**
     * @return the USB audio device the OS reports, or null when there is none
     */
    @Nullable
    public OsUsbDevice readUsbDevice() {
        // Each direction prefers a USB headset to a generic USB device and is searched on its own,
        // so output and input may come from different types.
        AudioDeviceInfo output = findDevice(AudioDeviceInfo.TYPE_USB_HEADSET, true);
        if (output == null) {
            output = findDevice(AudioDeviceInfo.TYPE_USB_DEVICE, true);
        }
        AudioDeviceInfo input = findDevice(AudioDeviceInfo.TYPE_USB_HEADSET, false);
        if (input == null) {
            input = findDevice(AudioDeviceInfo.TYPE_USB_DEVICE, false);
        }
        if (output == null && input == null) {
            return null;
        }
        // The name comes from the output when there is one, otherwise from the input.
        final String name = (output != null ? output : input).getProductName().toString();
        int vendorId = 0;
        int productId = 0;
        final UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            // The first USB device whose product name equals the name wins. With no match, or no
            // USB service, vendor and product ids stay 0. A USB device whose product name is null
            // never matches, since equals gets null.
            for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
                if (name.equals(usbDevice.getProductName())) {
                    vendorId = usbDevice.getVendorId();
                    productId = usbDevice.getProductId();
                    break;
                }
            }
        }
        return new OsUsbDevice(name,
                input != null ? input.getId() : 0,
                output != null ? output.getId() : 0,
                input, output, vendorId, productId);
    }

    /**
     * Runs {@code onChanged} on {@code executorService} whenever the OS adds or removes a wired or
     * USB device, including the devices present when this is called.
     */
    public synchronized void observeAudioDevices(@NonNull Object observer, @NonNull Runnable onChanged,
                                                 @NonNull ExecutorService executorService) {
        Objects.requireNonNull(observer);
        Objects.requireNonNull(onChanged);
        Objects.requireNonNull(executorService);

        // mStopped is set before unregistering, so a callback already dispatched from the old
        // registration posts nothing.
        if (mDeviceCallback != null) {
            mDeviceCallback.mStopped = true;
            mAudioManager.unregisterAudioDeviceCallback(mDeviceCallback);
        }
        mDeviceCallback = new DeviceCallback(onChanged, executorService);
        // A null handler makes the system deliver callbacks on the main looper. Registration also
        // reports the devices already present as added, which triggers an initial onChanged run
        // when any of them is wired or USB.
        mAudioManager.registerAudioDeviceCallback(mDeviceCallback, null);
    }

    @Override
    public synchronized void stopObserve(@NonNull Object observer) {
        Objects.requireNonNull(observer);
        // Unregisters this observer's intent receivers too. The device callback is dropped
        // whichever observer is passed, since only one is kept.
        mIntentReceivers.unregister(observer);

        if (mDeviceCallback != null) {
            mDeviceCallback.mStopped = true;
            mAudioManager.unregisterAudioDeviceCallback(mDeviceCallback);
            mDeviceCallback = null;
        }
    }

    /**
     * True when at least one device in the array is wired or USB; a change involving only, say,
     * Bluetooth devices posts nothing.
     */
    private static boolean isWiredOrUsb(AudioDeviceInfo[] devices) {
        for (AudioDeviceInfo device : devices) {
            switch (device.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_USB_DEVICE:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    private final class DeviceCallback extends AudioDeviceCallback {
        private final Runnable mOnChanged;
        private final ExecutorService mExecutor;
        /**
         * Written under the outer object's lock and read on the callback thread without a lock;
         * volatile makes that read see the latest write.
         */
        private volatile boolean mStopped = false;

        DeviceCallback(Runnable onChanged, ExecutorService executor) {
            mOnChanged = onChanged;
            mExecutor = executor;
        }

        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            onChanged(addedDevices);
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            onChanged(removedDevices);
        }

        private void onChanged(AudioDeviceInfo[] devices) {
            // Additions and removals both take this path; the runnable gets no device list, only
            // the signal.
            if (!mStopped && isWiredOrUsb(devices)) {
                mLog.i(TAG, "Wired or USB devices changed");
                mExecutor.execute(Task.create("OsAudioManagerHelper: onAudioDevicesChanged", mOnChanged));
            }
        }
    }
}
