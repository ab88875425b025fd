/*
 * Drives the SDK conference service against the local test server with the conference routes
 * installed: create, join, leave, replay, the waiting-for-participant timeout and closing the
 * session mid-conference. Each test opens a session and records every event posted on the default
 * EventBus through an Events recorder. Service promises are settled with await or awaitError,
 * status events are read back in arrival order through states(), and the server side (byAlias,
 * conferences, addRemote) shows what the service sent. tearDown undoes the shared state, so the
 * singleton service starts each test outside a conference with the timeout back at -1.
 */
package com.calvofen.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import android.os.SystemClock;

import com.calvofen.CalvofenSDK;
import com.calvofen.SdkTestBase;
import com.calvofen.host.server.ConferenceRoutes;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.events.promises.ServerErrorException;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.events.sdk.ConferenceTimeoutNoParticipantsJoinedEvent;
import com.calvofen.sdk.events.v2.StreamAddedEvent;
import com.calvofen.sdk.exceptions.ErrorMessages;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.VideoForwardingStrategy;
import com.calvofen.sdk.services.builders.ConferenceCreateOptions;
import com.calvofen.sdk.services.builders.ConferenceJoinOptions;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceParticipantType;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.sdk.services.conference.information.LocalConferenceType;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ConferenceServiceTest extends SdkTestBase {

    /**
     * Collects every event the bus delivers while it is registered; tests clear its all list to
     * keep only what a later step posts.
     */
    private final Events events = new Events();

    /**
     * Every call goes to the SDK-wide service, so state left by one test reaches the next unless
     * tearDown undoes it.
     */
    private static ConferenceService conference() {
        return CalvofenSDK.conference();
    }

    @Before
    public void setUp() {
        // The routes go onto the shared server first, so they are in place before any call the
        // session makes.
        ConferenceRoutes.install(server);
        openSession();
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        // Unregistered before the cleanup leave, so the statuses of that leave are not recorded.
        EventBus.getDefault().unregister(events);
        // The timeout is a mutable field of the singleton service; a test that sets 300 would
        // otherwise leave that value for the next test, which expects -1.
        conference().ConferenceConfigurations.TelecomWaitingForParticipantTimeout = -1;
        // Only a live conference is left, since leave outside one rejects (see
        // leaveOutsideAConferenceRejects).
        if (conference().isLive()) await(conference().leave());
    }

    /**
     * Maps the recorded ConferenceStatusUpdatedEvent objects to their states in arrival order, so
     * comparing with a list checks both the order and that no other status came in between.
     */
    private List<ConferenceStatus> states() {
        List<ConferenceStatus> states = new ArrayList<>();
        for (ConferenceStatusUpdatedEvent event : events.of(ConferenceStatusUpdatedEvent.class)) states.add(event.state);
        return states;
    }

    /**
     * A random alias gives a fresh conference each time, since the server answers a known alias
     * with the conference it already has.
     */
    private static Conference create() {
        return create("alias-" + UUID.randomUUID());
    }

    private static Conference create(String alias) {
        return await(conference().create(new ConferenceCreateOptions.Builder().setConferenceAlias(alias).build()));
    }

    private static Conference join(Conference conference) {
        return await(conference().join(new ConferenceJoinOptions.Builder(conference).build()));
    }

    @Test
    public void createGivesTheIdAndAliasAndPostsCreatingThenCreated() {
        String alias = "alias-" + UUID.randomUUID();
        // The ttl param must reach the server as given; created.params holds 60 below.
        Conference conference = await(conference().create(new ConferenceCreateOptions.Builder()
                .setConferenceAlias(alias).addParam("ttl", 60).build()));

        ConferenceRoutes.Conference created = ConferenceRoutes.byAlias(alias);
        assertEquals(created.id, conference.getId());
        assertEquals(alias, conference.getAlias());
        assertEquals(60, created.params.path("ttl").asInt());
        // CREATED may be posted after the create promise settles, so the wait comes before the
        // exact list check.
        waitUntil("CREATED", () -> states().contains(ConferenceStatus.CREATED));
        assertEquals(List.of(ConferenceStatus.CREATING, ConferenceStatus.CREATED), states());
        // the same alias gives the same conference
        assertEquals(conference.getId(), create(alias).getId());
    }

    @Test
    public void joinPostsJoiningThenJoinedCreatesTheEngineAndAnswersTheOffer() {
        Conference created = create();
        // Drops the create statuses so that states() holds only JOINING and JOINED.
        events.all.clear();
        Conference joined = join(created);

        String me = CalvofenSDK.session().getParticipantId();
        assertSame(joined, conference().getConference());
        assertEquals(created.getId(), conference().getConferenceId());
        assertTrue(conference().isLive());
        assertTrue(conference().isInConference());
        // The local participant in the conference is the very object the session holds.
        assertSame(CalvofenSDK.session().getParticipant(), conference().findParticipantById(me));
        assertTrue(conference().getParticipants().contains(conference().findParticipantById(me)));
        assertTrue(conference().findParticipantById(me).isLocallyActive());
        assertTrue(CalvofenSDK.mediaDevice().hasMedia());
        // The server stores, per participant id, the SDP the service sent back for its offer; its
        // type must be answer.
        assertEquals("answer", ConferenceRoutes.conferences.get(created.getId()).answers.get(me).path("type").asText());
        waitUntil("JOINED", () -> states().contains(ConferenceStatus.JOINED));
        assertEquals(List.of(ConferenceStatus.JOINING, ConferenceStatus.JOINED), states());
        // a second join of the joined conference resolves at once with it
        assertSame(joined, join(created));
    }

    @Test
    public void joinRejectsInvalidVideoForwardingWithTheMessageOfTheCode() {
        Conference created = create();
        // Five forwarded streams are too many; the expected message is built by ErrorMessages from
        // the same number.
        Throwable tooMany = awaitError(conference().join(new ConferenceJoinOptions.Builder(created)
                .setMaxVideoForwarding(5).build()));
        assertEquals(ErrorMessages.joinForwardingMaxStreamsError(5), tooMany.getMessage());

        Throwable closest = awaitError(conference().join(new ConferenceJoinOptions.Builder(created)
                .setVideoForwardingStrategy(VideoForwardingStrategy.CLOSEST_USER).build()));
        assertEquals(ErrorMessages.joinVideoForwardingStrategyError(), closest.getMessage());
        // Neither rejected join leaves a live conference or a media engine behind.
        assertFalse(conference().isLive());
        assertFalse(CalvofenSDK.mediaDevice().hasMedia());
    }

    @Test
    public void leavePostsLeavingThenLeftAndReleasesTheEngine() {
        Conference joined = join(create());
        events.all.clear();

        // Unlike the join statuses, LEAVING and LEFT are both recorded by the time leave resolves,
        // so no wait is needed.
        assertTrue(await(conference().leave()));
        assertEquals(List.of(ConferenceStatus.LEAVING, ConferenceStatus.LEFT), states());
        assertFalse(conference().isLive());
        assertFalse(conference().isInConference());
        assertFalse(CalvofenSDK.mediaDevice().hasMedia());
        // The server keeps each participant's status by id; the leave must have set it to LEFT.
        assertEquals("LEFT", ConferenceRoutes.conferences.get(joined.getId()).participants
                .get(CalvofenSDK.session().getParticipantId()));
    }

    @Test
    public void leaveOutsideAConferenceRejects() {
        // whatever came before, once left there is nothing to leave
        join(create());
        await(conference().leave());
        assertTrue(awaitError(conference().leave()) instanceof NotInConferenceException);
    }

    @Test
    public void replayJoinsAConferenceThatTookPlaceAsListener() {
        Conference recorded = join(create());
        await(conference().leave());

        // Replaying the left conference gives a new conference id with the old alias, joined as a
        // listener in replay mode.
        Conference replay = await(conference().replay(recorded, 1000));
        ConferenceInformation information = conference().getConferenceInformation(replay.getId());
        assertNotEquals(recorded.getId(), replay.getId());
        assertEquals(recorded.getAlias(), replay.getAlias());
        assertSame(replay, conference().getConference());
        assertTrue(conference().isLive());
        assertEquals(ConferenceParticipantType.LISTENER, information.getConferenceParticipantType());
        assertEquals(LocalConferenceType.REPLAY, information.getConferenceType());
    }

    @Test
    public void joinOrReplayOfAnUnknownConferenceRejectsAndPostsError() {
        // The server knows no conference with this id, so the join rejects with
        // ServerErrorException; ERROR may be posted after the rejection, hence the wait.
        Conference unknown = conference().getConference("unknown-" + UUID.randomUUID());
        Throwable error = awaitError(conference().join(new ConferenceJoinOptions.Builder(unknown).build()));
        assertTrue(error instanceof ServerErrorException);
        waitUntil("ERROR", () -> states().contains(ConferenceStatus.ERROR));
        assertFalse(conference().isLive());
        assertFalse(CalvofenSDK.mediaDevice().hasMedia());

        // a conference nobody joined did not take place: there is nothing to replay
        assertTrue(awaitError(conference().replay(create(), 0)) instanceof ServerErrorException);
    }

    @Test
    public void withTheTimeoutSetAndNobodyElseTheConferenceIsLeft() {
        // With 300 set and no remote participant, the service stops waiting, posts the timeout
        // event carrying 300 and leaves on its own.
        conference().ConferenceConfigurations.TelecomWaitingForParticipantTimeout = 300;
        Conference joined = join(create());

        waitUntil("the timeout event", () -> !events.of(ConferenceTimeoutNoParticipantsJoinedEvent.class).isEmpty());
        assertEquals(300, events.of(ConferenceTimeoutNoParticipantsJoinedEvent.class).get(0).timeout);
        waitUntil("LEFT", () -> states().contains(ConferenceStatus.LEFT));
        assertFalse(conference().isLive());
        // The leave updates the state of the same Conference object the join returned.
        assertEquals(ConferenceStatus.LEFT, joined.getState());
    }

    @Test
    public void aRemoteParticipantOnAirGivesItsStreamAndNoTimeout() {
        conference().ConferenceConfigurations.TelecomWaitingForParticipantTimeout = 300;
        Conference created = create();
        String remote = "remote-" + UUID.randomUUID();
        // The remote is put on air before the join, so it is already present when the local
        // participant joins.
        ConferenceRoutes.addRemote(created.getId(), remote);
        join(created);

        Participant participant = conference().findParticipantById(remote);
        assertNotNull(participant);
        waitUntil("the remote stream", () -> !events.of(StreamAddedEvent.class).isEmpty());
        StreamAddedEvent added = events.of(StreamAddedEvent.class).get(0);
        assertSame(participant, added.participant);
        assertTrue(participant.streams().contains(added.mediaStream));
        assertEquals(remote, added.mediaStream.peerId());

        // Waits 600 ms on the uptime clock, past the 300 set, then checks that the conference is
        // still live and that no timeout event was posted.
        long end = SystemClock.uptimeMillis() + 600;
        waitUntil("the timeout delay", () -> SystemClock.uptimeMillis() > end);
        assertTrue(conference().isLive());
        assertTrue(events.of(ConferenceTimeoutNoParticipantsJoinedEvent.class).isEmpty());
    }

    @Test
    public void closingTheSessionDuringAConferenceLeavesItFirst() {
        Conference joined = join(create());
        String me = CalvofenSDK.session().getParticipantId();

        // Closing the session leaves the conference before it returns: the LEFT status, the server
        // status and the released media are all checked with no wait.
        closeSession();
        assertFalse(conference().isLive());
        assertTrue(states().contains(ConferenceStatus.LEFT));
        assertEquals("LEFT", ConferenceRoutes.conferences.get(joined.getId()).participants.get(me));
        assertFalse(CalvofenSDK.mediaDevice().hasMedia());
    }
}
