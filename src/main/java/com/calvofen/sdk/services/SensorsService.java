package com.calvofen.sdk.services;

import android.content.Context;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.media.ConferencePowerLock;
import com.calvofen.sdk.media.audio.AudioRoute;
import com.calvofen.sdk.media.sensors.ConferenceLock;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Arrays;
import java.util.List;

/**
 * Holds the conference locks while a conference is live: the power lock always, and the proximity
 * lock while audio goes to the earpiece, so that the screen turns off when the phone is held to the
 * ear.
 */
public class SensorsService extends AbstractCalvofenService {
    private static final String TAG = "SensorsService";

    private final List<ConferenceLock> mLocks;

    public SensorsService(SdkEnvironmentHolder environment) {
        super(environment);

        mLocks = Arrays.asList(new ConferencePowerLock(context), new ProximityLock(context));
        registerEventBus();
    }

    /**
     * Each change of the conference state updates the locks for the current route.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@NonNull ConferenceStatusUpdatedEvent event) {
        final AudioService audio = getSDKService(AudioService.class);
        updateSensors(null == audio ? null : audio.currentRoute());
    }

    /**
     * While a conference is live, holds the locks (the proximity one only for the earpiece route);
     * releases them otherwise.
     */
    public synchronized void updateSensors(@Nullable AudioRoute route) {
        final ConferenceService conference = getSDKService(ConferenceService.class);
        final boolean live = null != conference && conference.isLive();
        for (ConferenceLock lock : mLocks) {
            if (live && (!lock.isProximity() || AudioRoute.ROUTE_PHONE == route)) {
                lock.acquire(false);
            } else {
                lock.release();
            }
        }
    }

    private static class ProximityLock implements ConferenceLock {
        @Nullable
        private PowerManager.WakeLock mWakeLock;

        ProximityLock(@NonNull Context context) {
            final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null && powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                mWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
            }
        }

        @Override
        public void acquire(boolean isMixer) {
            if (null != mWakeLock && !mWakeLock.isHeld()) mWakeLock.acquire();
        }

        @Override
        public void release() {
            if (null != mWakeLock && mWakeLock.isHeld()) mWakeLock.release();
        }

        @Override
        public boolean isProximity() {
            return true;
        }
    }
}
