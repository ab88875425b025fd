/*
 * Tests the telemetry service over the conference and telemetry routes. setUp opens a session and
 * clears the lists where TelemetryRoutes records device information, stats samples, batch sizes
 * and uploads, so a test sees only what it caused. configure sets the server's configuration and
 * marks the SDK's cached copy out of date, so the next join loads the new one. The tests check
 * enabled and disabled telemetry across a join and leave, the first-registered environment
 * versions in the device information, and the DVC dump and log uploads on leave. tearDown leaves
 * any live conference and restores the server defaults.
 */
package com.calvofen.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import com.calvofen.CalvofenSDK;
import com.calvofen.SdkTestBase;
import com.calvofen.android.media.MediaEngineEnvironment;
import com.calvofen.host.server.ConferenceRoutes;
import com.calvofen.host.server.TelemetryRoutes;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.services.telemetry.SdkEnvironment;
import com.calvofen.sdk.services.telemetry.TelemetryState;
import com.calvofen.sdk.services.telemetry.TelemetryStateUpdated;
import com.calvofen.sdk.services.telemetry.TelemetryTickState;
import com.calvofen.sdk.services.telemetry.TelemetryTickUpdated;
import com.calvofen.sdk.services.telemetry.device.DeviceInformation;
import com.calvofen.sdk.services.telemetry.rest.TelemetryConfiguration;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class TelemetryServiceTest extends SdkTestBase {

    private final Events events = new Events();

    @Before
    public void setUp() {
        ConferenceRoutes.install(server);
        TelemetryRoutes.install(server);
        openSession();
        TelemetryRoutes.devices.clear();
        TelemetryRoutes.stats.clear();
        TelemetryRoutes.batches.clear();
        TelemetryRoutes.uploads.clear();
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
        if (CalvofenSDK.conference().isLive()) await(CalvofenSDK.conference().leave());
        // the defaults of the server
        configure(false, false, 3, 10, 3600);
    }

    /**
     * Sets the configuration of the server. The one the SDK holds is made out of date, as when its
     * ttl has run out, so that the next start (at a join) loads the new one from the server.
     */
    private void configure(boolean enabled, boolean dvc, int batch, int samplingFreqSec, long ttl) {
        server.telemetryConfiguration.put("enabled", enabled).put("batch", batch)
                .put("samplingFreqSec", samplingFreqSec).put("ttl", ttl);
        ((ObjectNode) server.telemetryConfiguration.path("dvc")).put("enabled", dvc);
        TelemetryConfiguration cached = CalvofenSDK.telemetry().getConfiguration();
        // null while no configuration has been loaded; otherwise a ttl of 0 makes the held one out
        // of date.
        if (null != cached) cached.ttl = 0;
    }

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Keeps state and tick events in the order posted, so the list mixes TelemetryState and
     * TelemetryTickState values.
     */
    private List<Object> telemetryEvents() {
        List<Object> states = new ArrayList<>();
        for (Object event : events.all) {
            if (event instanceof TelemetryStateUpdated) states.add(((TelemetryStateUpdated) event).state);
            if (event instanceof TelemetryTickUpdated) states.add(((TelemetryTickUpdated) event).state);
        }
        return states;
    }

    @Test
    public void enabledTelemetrySendsTheDeviceAndBatchesOfStatsWhileInAConferenceAndStopsOnLeave() {
        // Enabled, DVC off, batches of 2, one sample a second, ttl 0.
        configure(true, false, 2, 1, 0);
        String me = CalvofenSDK.session().getParticipantId();
        Conference conference = LocalStatsServiceTest.joinNewConference();
        waitUntil("the device information", () -> !TelemetryRoutes.devices.isEmpty());
        assertEquals(me, TelemetryRoutes.devices.get(0).path("participant_id").asText());
        assertEquals(Build.MODEL, TelemetryRoutes.devices.get(0).path("device").path("hardware").path("model").asText());
        assertEquals(TelemetryState.STARTED, CalvofenSDK.telemetry().getState());

        waitUntil("a batch", () -> !TelemetryRoutes.batches.isEmpty());
        // The first four events: the start's two states, then one tick that aggregates and then
        // posts.
        assertEquals(List.of(TelemetryState.STARTING, TelemetryState.STARTED,
                TelemetryTickState.AGGREGATE, TelemetryTickState.POST), telemetryEvents().subList(0, 4));
        // The first batch holds 2 samples, the configured batch size, so stats index 1 exists and
        // belongs to it.
        assertEquals(2, (int) TelemetryRoutes.batches.get(0));
        JsonNode sample = TelemetryRoutes.stats.get(1);
        assertEquals(conference.getId(), sample.path("conference_id").asText());
        assertEquals(me, sample.path("participant_id").asText());
        assertTrue(sample.path("metrics").has(me));
        // Alarms are sent as severity names; with no alarm set, NETWORK_DOWN is GREEN.
        assertEquals("GREEN", sample.path("alarms").path("NETWORK_DOWN").asText());

        await(CalvofenSDK.conference().leave());
        waitUntil("STOPPED", () -> TelemetryState.STOPPED == CalvofenSDK.telemetry().getState());
        int posted = TelemetryRoutes.stats.size();
        // After the leave, 5000 ms of virtual time, five sampling periods of 1 s, adds no sample,
        // and the device information was sent only once.
        advance(5000);
        assertEquals(posted, TelemetryRoutes.stats.size());
        assertEquals(1, TelemetryRoutes.devices.size());
        assertEquals(TelemetryState.STOPPED, telemetryEvents().get(telemetryEvents().size() - 1));
    }

    @Test
    public void disabledTelemetrySendsNothing() {
        // Disabled: the join still sets STARTING, and the loaded configuration then stops
        // telemetry.
        configure(false, false, 2, 1, 0);
        LocalStatsServiceTest.joinNewConference();
        waitUntil("STOPPED", () -> TelemetryState.STOPPED == CalvofenSDK.telemetry().getState());
        advance(5000);
        await(CalvofenSDK.conference().leave());
        assertEquals(0, TelemetryRoutes.devices.size() + TelemetryRoutes.stats.size() + TelemetryRoutes.uploads.size());
        // started on JOINING (and again on JOINED when stopped by then), stopped at the configuration
        assertEquals(TelemetryState.STARTING, telemetryEvents().get(0));
        for (Object state : telemetryEvents()) {
            assertTrue(TelemetryState.STARTING == state || TelemetryState.STOPPED == state);
        }
    }

    @Test
    public void registerEnvironmentKeepsTheFirstVersionInTheDeviceInformation() {
        // The SDK version registered first; registering another value later does not replace it.
        String first = await(CalvofenSDK.telemetry().deviceInformation()).environment.get(SdkEnvironment.SDK);
        assertNotNull(first);
        CalvofenSDK.telemetry().registerEnvironment(SdkEnvironment.SDK, first + "-other");
        // MEDIA registered with null still ends up with a non-null value in the device
        // information.
        TelemetryService.register(SdkEnvironment.MEDIA, null);

        DeviceInformation information = await(CalvofenSDK.telemetry().deviceInformation());
        assertEquals(first, information.environment.get(SdkEnvironment.SDK));
        assertNotNull(information.environment.get(SdkEnvironment.MEDIA));
        assertEquals(Build.MODEL, information.hardware.model);
        // One device entry per audio device the SDK enumerates.
        assertEquals(await(CalvofenSDK.audio().enumerateDevices()).size(), information.devices.size());
    }

    @Test
    public void dvcDumpAndLogReachTheServerOnLeaveWhenEnabled() throws IOException {
        // DVC on while telemetry itself stays disabled.
        configure(false, true, 2, 1, 0);
        // The engine environment keeps a DVC log file only when the first configuration of the
        // process enabled DVC; the SDK makes that environment once and never again, so one made
        // earlier in this process (by any test's session) is given the file the SDK would have made.
        MediaEngineEnvironment environment = ReflectionHelpers.getField(CalvofenSDK.mediaDevice(), "mediaEngineEnvironment");
        if (null == environment.getGlobalLogFile()) {
            ReflectionHelpers.setField(environment, "global_log_file", File.createTempFile("dvc_log_file", ".txt"));
        }
        Conference conference = LocalStatsServiceTest.joinNewConference();
        // loaded at the join: telemetry itself stays off
        waitUntil("the configuration", () -> TelemetryState.STOPPED == CalvofenSDK.telemetry().getState());
        await(CalvofenSDK.conference().leave());

        // On leave two uploads arrive, a dump and a log. Each is for this conference and names the
        // engine's global log file as its multipart filename.
        waitUntil("the dump and the log", () -> TelemetryRoutes.uploads.size() == 2);
        List<String> kinds = new ArrayList<>();
        for (TelemetryRoutes.Upload upload : TelemetryRoutes.uploads) {
            assertEquals(conference.getId(), upload.conferenceId);
            assertTrue(upload.body.contains("filename=\"" + CalvofenSDK.mediaDevice().getGlobalLogFile().getName() + "\""));
            kinds.add(upload.kind);
        }
        assertTrue(kinds.containsAll(List.of("dump", "log")));
    }
}
