/*
 * Keeps the CPU running and the Wi-Fi radio in high-performance mode during a conference by
 * holding an Android partial wake lock and a Wi-Fi lock. The constructor creates both locks once,
 * acquire takes each lock only when it is not already held, and release frees each only when it is
 * held, so repeated calls do not stack. A lock stays null when its system service is missing or
 * creation fails, and acquire and release skip a null lock.
 */
package com.calvofen.sdk.media;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.media.sensors.ConferenceLock;

public class ConferencePowerLock implements ConferenceLock {
    private static final String TAG = ConferencePowerLock.class.getSimpleName();

    private final CalvofenLogger Logger = new CalvofenLogger(getClass().getSimpleName());

    private PowerManager.WakeLock mPartialWakeLock;

    private WifiManager.WifiLock mWifiLock;

    public ConferencePowerLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        WifiManager wifiManager = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));

        try {
            if (null != powerManager) {
                mPartialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            }

            if (null != wifiManager) {
                mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
            }
        } catch (Exception e) {
            Logger.e("Failed to create required WakeLock");
        }
    }

    @Override
    public void acquire( boolean isMixer) {

        if (null != mPartialWakeLock) {
            if (!mPartialWakeLock.isHeld()) {
                // The timed acquire releases the wake lock after 3 × 60 × 60 × 1000 = 10,800,000
                // ms, three hours, even if release is never called.
                final long duration = 3 * 60 * 60 * 1000; //3h in milliseconds
                mPartialWakeLock.acquire(duration);
            }
        }

        if (null != mWifiLock) {
            if (!mWifiLock.isHeld()) {
                mWifiLock.acquire();
            }
        }
    }

    @Override
    public void release() {
        if( null != mPartialWakeLock )
        {
            if(mPartialWakeLock.isHeld())
            {
                mPartialWakeLock.release();
            }
        }

        if( null != mWifiLock )
        {
            if(mWifiLock.isHeld())
            {
                mWifiLock.release();
            }
        }
    }

    @Override
    public boolean isProximity() {
        // This lock has no proximity sensor behind it, so it always answers false.
        return false;
    }
}
