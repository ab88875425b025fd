package com.calvofen.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.calvofen.CalvofenSDK;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.media.audio.AudioRoute;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class SensorsServiceTest {

    @Test
    public void holdsThePowerLockWhileAConferenceIsLive() {
        AudioServiceTest.setUpSdk();
        SensorsService sensors = CalvofenSDK.sensors();
        ConferenceService conference = CalvofenSDK.conference();
        Context context = sensors.getSdkEnvironmentHolder().getApplicationContext();
        ShadowWifiManager wifi = shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE));

        sensors.updateSensors(AudioRoute.ROUTE_PHONE);
        assertEquals(0, wifi.getActiveLockCount());

        // The conference goes live as a join makes it: in conference, current, then JOINED.
        ConferenceInformation information = conference.getConferenceInformation("sensors-conference");
        conference.setIsInConference(true);
        information.setConferenceState(ConferenceStatus.JOINED);
        conference.setCurrentConferenceIfNotInPreviousConference(information);
        try {
            EventBus.getDefault().post(new ConferenceStatusUpdatedEvent("sensors", ConferenceStatus.JOINED));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, wifi.getActiveLockCount());
            sensors.updateSensors(AudioRoute.ROUTE_SPEAKER);
            sensors.updateSensors(AudioRoute.ROUTE_PHONE);
            assertEquals(1, wifi.getActiveLockCount());
        } finally {
            information.setConferenceState(ConferenceStatus.LEFT);
            conference.setIsInConference(false);
        }
        EventBus.getDefault().post(new ConferenceStatusUpdatedEvent("sensors", ConferenceStatus.LEFT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, wifi.getActiveLockCount());
    }
}
