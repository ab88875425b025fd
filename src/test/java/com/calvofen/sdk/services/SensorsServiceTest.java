/*
 * Checks through Robolectric's ShadowWifiManager that the sensors service holds a Wi-Fi lock only
 * while a conference is live. Before joining, an audio route update takes no lock; while joined
 * exactly one is held across route changes; after leaving it is released. Routes and session are
 * set up inside the test, as the class has no setUp.
 */
package com.calvofen.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.calvofen.CalvofenSDK;
import com.calvofen.SdkTestBase;
import com.calvofen.host.server.ConferenceRoutes;
import com.calvofen.sdk.media.audio.AudioRoute;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowWifiManager;

public class SensorsServiceTest extends SdkTestBase {

    @After
    public void tearDown() {
        if (CalvofenSDK.conference().isLive()) await(CalvofenSDK.conference().leave());
    }

    @Test
    public void holdsThePowerLockWhileAConferenceIsLive() {
        ConferenceRoutes.install(server);
        openSession();
        SensorsService sensors = CalvofenSDK.sensors();
        Context context = sensors.getSdkEnvironmentHolder().getApplicationContext();
        ShadowWifiManager wifi = shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE));

        // Outside a conference a route update takes no lock.
        sensors.updateSensors(AudioRoute.ROUTE_PHONE);
        assertEquals(0, wifi.getActiveLockCount());

        LocalStatsServiceTest.joinNewConference();
        waitUntil("the power lock", () -> 1 == wifi.getActiveLockCount());
        // Switching routes back and forth keeps a single lock rather than taking another.
        sensors.updateSensors(AudioRoute.ROUTE_SPEAKER);
        sensors.updateSensors(AudioRoute.ROUTE_PHONE);
        assertEquals(1, wifi.getActiveLockCount());

        await(CalvofenSDK.conference().leave());
        waitUntil("the power lock released", () -> 0 == wifi.getActiveLockCount());
    }
}
