package com.calvofen.sdk.services;

import android.content.Context;
import android.os.PowerManager;

import androidx.annotation.Nullable;

import com.calvofen.sdk.media.audio.AudioRoute;

/**
 * Follows the audio route with the proximity sensor: while audio goes to the earpiece, the screen
 * is turned off when the phone is held to the ear.
 */
public class SensorsService extends AbstractCalvofenService {
    private static final String TAG = "SensorsService";

    @Nullable
    private PowerManager.WakeLock mProximityWakeLock;

    public SensorsService(SdkEnvironmentHolder environment) {
        super(environment);

        final PowerManager powerManager = (PowerManager) environment.getApplicationContext()
                .getSystemService(Context.POWER_SERVICE);
        if (powerManager != null && powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            mProximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
        }
    }

    /**
     * Holds the proximity wake lock while the route is the earpiece, and releases it otherwise.
     */
    public synchronized void updateSensors(@Nullable AudioRoute route) {
        if (mProximityWakeLock == null) {
            return;
        }
        if (AudioRoute.ROUTE_PHONE == route) {
            if (!mProximityWakeLock.isHeld()) {
                mProximityWakeLock.acquire();
            }
        } else if (mProximityWakeLock.isHeld()) {
            mProximityWakeLock.release();
        }
    }
}
