/*
 * Tests the local stats service against the test server. Outside a conference it returns no stats.
 * Inside one, the stats are the media engine's stats for the local participant. Auto fetch posts a
 * LocalStatsEvent once per NEXT_LOOP_FETCH_MS on the main looper and averages each participant's
 * numeric stats until it is stopped. A conference stats push turns the engine's network alarms
 * into a QualityIndicators event. setUp installs the conference routes before the session opens
 * and registers the collector on the default bus. tearDown stops auto fetch and leaves any live
 * conference, so each test starts outside a conference with no loop running. joinNewConference is
 * also used by the sensors and telemetry tests.
 */
package com.calvofen.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvofen.CalvofenSDK;
import com.calvofen.SdkTestBase;
import com.calvofen.android.media.HostMediaEngine;
import com.calvofen.android.media.utils.DvcAlarm;
import com.calvofen.android.media.utils.DvcSeverity;
import com.calvofen.host.server.ConferenceRoutes;
import com.calvofen.host.server.TelemetryRoutes;
import com.calvofen.sdk.events.sdk.QualityIndicators;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.services.builders.ConferenceCreateOptions;
import com.calvofen.sdk.services.builders.ConferenceJoinOptions;
import com.calvofen.sdk.services.localstats.LocalStatsParticipantInfo;
import com.calvofen.sdk.services.localstats.events.LocalStatsEvent;
import com.calvofen.stats.LocalStats;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LocalStatsServiceTest extends SdkTestBase {

    /**
     * Gathers what the default bus posts while it is registered; the tests filter it by class with
     * of(...).
     */
    private final Events events = new Events();

    @Before
    public void setUp() {
        ConferenceRoutes.install(server);
        openSession();
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
        // Stops a loop a test left running, so its delayed fetches cannot post into the next test;
        // the call just returns false when nothing runs.
        CalvofenSDK.localStats().stopAutoFetch();
        if (CalvofenSDK.conference().isLive()) await(CalvofenSDK.conference().leave());
    }

    /**
     * The random alias gives every call a new conference. The create promise is awaited before the
     * join, and the join before the return, so the conference is live when this returns.
     */
    static Conference joinNewConference() {
        Conference created = await(CalvofenSDK.conference().create(new ConferenceCreateOptions.Builder()
                .setConferenceAlias("stats-" + UUID.randomUUID()).build()));
        return await(CalvofenSDK.conference().join(new ConferenceJoinOptions.Builder(created).build()));
    }

    /**
     * Runs the Robolectric main looper through ms of virtual time, running every task posted to
     * come due within it; this is how the delayed fetch loop is driven without real waiting.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void inAConferenceTheStatsAreTheEnginesAndNoneOutsideOne() {
        String me = CalvofenSDK.session().getParticipantId();
        // without an engine: none (no list at all before any conference)
        List<LocalStats> before = CalvofenSDK.localStats().getLocalStats();
        // Before the first conference the service may have no list at all, so null and empty are
        // both accepted.
        assertTrue(null == before || before.isEmpty());
        assertNull(CalvofenSDK.localStats().getLocalStats(me));

        joinNewConference();
        LocalStats mine = CalvofenSDK.localStats().getLocalStats(me);
        assertEquals(me, mine.participantId);
        // Both sides are compared as JSON text: the engine's stats for this participant,
        // serialized the same way, must match what the service returns.
        assertEquals(CalvofenSDK.mediaDevice().getMedia().getMediaStats(me).toJson().toString(), mine.stats.toString());
        List<LocalStats> all = CalvofenSDK.localStats().getLocalStats();
        assertEquals(1, all.size());
        assertEquals(me, all.get(0).participantId);
        // An id that is not in the conference gives null, not an exception.
        assertNull(CalvofenSDK.localStats().getLocalStats("nobody-" + UUID.randomUUID()));
    }

    @Test
    public void autoFetchPostsTheStatsEveryPeriodAndAveragesThemUntilStopped() throws JSONException {
        String me = CalvofenSDK.session().getParticipantId();
        Conference conference = joinNewConference();
        assertTrue(CalvofenSDK.localStats().startAutoFetch());
        // A second start while the loop runs returns false and does not add a second loop; the
        // event counts below would double otherwise.
        assertFalse(CalvofenSDK.localStats().startAutoFetch());

        // Nothing is posted at once: after NEXT_LOOP_FETCH_MS - 100 ms there is still no event,
        // and 100 ms more, one full period, gives the first.
        advance(LocalStatsService.NEXT_LOOP_FETCH_MS - 100);
        assertEquals(0, events.of(LocalStatsEvent.class).size());
        advance(100);
        assertEquals(1, events.of(LocalStatsEvent.class).size());
        advance(LocalStatsService.NEXT_LOOP_FETCH_MS);
        List<LocalStatsEvent> posted = events.of(LocalStatsEvent.class);
        assertEquals(2, posted.size());
        assertEquals(me, posted.get(1).stats.get(0).participantId);
        // Two fetches have run, so the participant info for this conference and participant counts
        // 2.
        LocalStatsParticipantInfo info = CalvofenSDK.localStats().getParticipantInfo(conference.getId(), me);
        assertEquals(2, info.count);
        // the engine sent 250 audio packets between the two fetches: the mean is 125 below the last
        String audio = me + "-audio";
        JSONObject last = info.lastStats.stats.getJSONObject(0);
        assertEquals(audio, last.getString("id"));
        // Worked number: if the first fetch saw a packets and the second a + 250, the mean is (2a
        // + 250) / 2 = a + 125, which is the last value minus 125, with a delta of 0.
        assertEquals(last.getLong("packetsSent") - 125, info.averages.get(audio + ".packetsSent"), 0);
        // The timestamp and kind fields of a stats entry are left out of the averages.
        assertFalse(info.averages.containsKey(audio + ".timestamp"));
        assertFalse(info.averages.containsKey(audio + ".kind"));

        // Stop returns true only while a loop runs. Three more periods then add no event, so the
        // count stays at 2.
        assertTrue(CalvofenSDK.localStats().stopAutoFetch());
        assertFalse(CalvofenSDK.localStats().stopAutoFetch());
        advance(3L * LocalStatsService.NEXT_LOOP_FETCH_MS);
        assertEquals(2, events.of(LocalStatsEvent.class).size());
    }

    @Test
    public void conferenceStatsPushGivesTheMosOfTheWorseNetworkAlarm() {
        Conference conference = joinNewConference();
        // Each alarm gets a severity. A RED network alarm paired with a GREEN one gives mos 1.0,
        // so the worse of the two sets the score.
        HostMediaEngine.alarms(Map.of(DvcAlarm.NETWORK_DOWN, DvcSeverity.RED, DvcAlarm.NETWORK_UP, DvcSeverity.GREEN));
        TelemetryRoutes.pushConferenceStats(conference.getId());
        waitUntil("a quality indicator", () -> events.of(QualityIndicators.class).size() == 1);
        assertEquals(1.0f, events.of(QualityIndicators.class).get(0).mos, 0);

        // With GREEN and AMBER the worse one is AMBER, and the mos is 3.0.
        HostMediaEngine.alarms(Map.of(DvcAlarm.NETWORK_DOWN, DvcSeverity.GREEN, DvcAlarm.NETWORK_UP, DvcSeverity.AMBER));
        TelemetryRoutes.pushConferenceStats(conference.getId());
        waitUntil("a second quality indicator", () -> events.of(QualityIndicators.class).size() == 2);
        assertEquals(3.0f, events.of(QualityIndicators.class).get(1).mos, 0);

        // the stats of another conference are not the current one's
        server.push(CalvofenSDK.session().getParticipantId(), "{\"type\":\"ConferenceStats\",\"conference_id\":\"other\"}");
        TelemetryRoutes.pushConferenceStats(conference.getId());
        // The push for this conference that follows serves as a marker. Once it has produced an
        // indicator, there are exactly three, so the push tagged with the other conference id
        // added none.
        waitUntil("a third quality indicator", () -> events.of(QualityIndicators.class).size() >= 3);
        assertEquals(3, events.of(QualityIndicators.class).size());
    }
}
