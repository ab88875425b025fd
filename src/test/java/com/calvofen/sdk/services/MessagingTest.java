/*
 * Tests that sending and presentation actions in a conference each reach both the local event bus
 * and a second participant. setUp installs the broadcast routes, opens the SDK session and signs
 * in Other over plain HTTP and a websocket. It then creates a conference, adds Other to it as a
 * remote participant and only then joins through the SDK. The tests check chat messages on the bus
 * and on Other's socket, the refusal of sends to a conference not joined, and each video
 * presentation action. They also check a server refusal and the decoding of other push types.
 * Other's frames are queued in arrival order, so a test must read them in the order its actions
 * were pushed.
 */
package com.calvofen.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;



import com.calvofen.CalvofenSDK;
import com.calvofen.SdkTestBase;
import com.calvofen.host.server.BroadcastRoutes;
import com.calvofen.host.server.ConferenceRoutes;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.events.error.HttpException;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.factories.EventsFactory;
import com.calvofen.sdk.json.ConferenceEnded;
import com.calvofen.sdk.json.Event;
import com.calvofen.sdk.json.FilePresentationUpdated;
import com.calvofen.sdk.json.VideoPresentationPaused;
import com.calvofen.sdk.json.VideoPresentationPlay;
import com.calvofen.sdk.json.VideoPresentationSeek;
import com.calvofen.sdk.json.VideoPresentationStarted;
import com.calvofen.sdk.json.VideoPresentationStopped;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.v2.ChatMessageType;
import com.calvofen.sdk.services.builders.ConferenceCreateOptions;
import com.calvofen.sdk.services.builders.ConferenceJoinOptions;
import com.calvofen.sdk.services.chat.ChatMessageEvent;
import com.calvofen.sdk.services.chat.InternalChatMessageEvent;
import com.calvofen.sdk.services.presentation.PresentationState;
import com.calvofen.sdk.services.presentation.video.VideoPresentation;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Messages sent with the command service, the video presentation actions and the other pushes, in a
 * conference joined through the SDK with a second participant on another device (a plain socket).
 */
public class MessagingTest extends SdkTestBase {

    private final Events events = new Events();
    /**
     * A fresh participant per test, whose socket tearDown closes with 1000, the normal closure
     * code of the websocket protocol.
     */
    private Other other;
    private Conference conference;

    @Before
    public void setUp() throws Exception {
        BroadcastRoutes.install(server);
        openSession();
        other = new Other();
        conference = create();
        // Other's id is added to the conference before the SDK joins; the tests then read this
        // conference's pushes from Other's socket.
        ConferenceRoutes.addRemote(conference.getId(), other.id);
        await(CalvofenSDK.conference().join(new ConferenceJoinOptions.Builder(conference).build()));
        // Registered only after the join has resolved, once setup is done.
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
        other.socket.close(1000, null);
        if (CalvofenSDK.conference().isLive()) await(CalvofenSDK.conference().leave());
    }

    /**
     * Only creates the conference; joining is left to the caller, and the refusal test uses a
     * conference that is never joined.
     */
    private static Conference create() {
        return await(CalvofenSDK.conference().create(new ConferenceCreateOptions.Builder()
                .setConferenceAlias("alias-" + UUID.randomUUID()).build()));
    }

    @Test
    public void aMessageReachesEachParticipantWithItsSender() throws Exception {
        // send resolves true once the message has been accepted; delivery is then checked on both
        // sides.
        assertTrue(await(CalvofenSDK.command().send(conference.getId(), "hello")));

        waitUntil("the message", () -> !events.of(ChatMessageEvent.class).isEmpty());
        ChatMessageEvent received = events.of(ChatMessageEvent.class).get(0);
        assertEquals("hello", received.message.content);
        assertEquals(ChatMessageType.TEXT, received.message.type);
        assertNotNull(received.message.date);
        // The sender attached to the event is the session's own participant object itself, not an
        // equal copy.
        assertSame(CalvofenSDK.session().getParticipant(), received.participant);

        // Other's next frame is the same message as an InternalChatMessageEvent, with the SDK
        // participant's id as userId and the conference id.
        InternalChatMessageEvent pushed = other.next(InternalChatMessageEvent.class);
        assertEquals("hello", pushed.message.content);
        assertEquals(CalvofenSDK.session().getParticipantId(), pushed.userId);
        assertEquals(conference.getId(), pushed.conferenceId);
    }

    @Test
    public void aMessageToAConferenceNotJoinedIsRefused() {
        // A conference created but never joined: the send rejects with NotInConferenceException
        // and nothing reaches the bus.
        Throwable error = awaitError(CalvofenSDK.command().send(create().getId(), "hello"));
        assertTrue(error instanceof NotInConferenceException);
        assertTrue(events.of(ChatMessageEvent.class).isEmpty());
    }

    @Test
    public void eachVideoPresentationActionResolvesPostsAndIsFollowed() throws Exception {
        VideoPresentationService service = CalvofenSDK.videoPresentation();
        // start resolves with the STARTED state and the url. Its key identifies the presentation
        // in every later result and push.
        VideoPresentation started = await(service.start("https://video.local/film.mp4"));
        assertEquals(PresentationState.STARTED, started.state);
        assertEquals("https://video.local/film.mp4", started.url);
        assertEquals(started.key, service.getCurrentPresentation().key);
        // Other's first frame after the start is the started push carrying the same key.
        assertEquals(started.key, other.nextKey(VideoPresentationStarted.class));

        // Worked values: pause at 1500 stores 1500 as lastSeekTimestamp, play keeps that 1500, and
        // seek sets it to 3000.
        check(service.pause(1500), PresentationState.PAUSED, 1500, VideoPresentationPaused.class);
        check(service.play(), PresentationState.PLAY, 1500, VideoPresentationPlay.class);
        check(service.seek(3000), PresentationState.SEEK, 3000, VideoPresentationSeek.class);

        // stop resolves with STOP and clears the current presentation; Other then receives the
        // stopped push with the start's key.
        assertEquals(PresentationState.STOP, await(service.stop()).state);
        assertNull(service.getCurrentPresentation());
        assertEquals(started.key, other.nextKey(VideoPresentationStopped.class));
        // Each of the five push classes must reach the local bus exactly once. klass is a fresh
        // variable per iteration, so each lambda sees its own class.
        for (Class<?> klass : new Class<?>[]{VideoPresentationStarted.class, VideoPresentationPaused.class,
                VideoPresentationPlay.class, VideoPresentationSeek.class, VideoPresentationStopped.class}) {
            waitUntil(klass.getSimpleName(), () -> 1 == events.of(klass).size());
        }
    }

    /**
     * Awaits one action and checks its state and lastSeekTimestamp on the result and on the
     * service's current presentation. It then takes Other's next frame, which must be of class
     * pushed and carry the same key, so calls must follow the order of the actions.
     */
    private void check(Promise<VideoPresentation> action, PresentationState state, long timestamp,
                       Class<? extends Event> pushed) throws Exception {
        VideoPresentation presentation = await(action);
        assertEquals(state, presentation.state);
        assertEquals(timestamp, presentation.lastSeekTimestamp);
        assertEquals(state, CalvofenSDK.videoPresentation().getCurrentPresentation().state);
        assertEquals(presentation.key, other.nextKey(pushed));
    }

    @Test
    public void anActionTheServerRefusesRejectsWithItsAnswer() {
        // play with no presentation started: the server answers 404, the promise rejects with an
        // HttpException holding that code, and no presentation is kept.
        Throwable error = awaitError(CalvofenSDK.videoPresentation().play());
        assertTrue(error instanceof HttpException);
        assertEquals(404, ((HttpException) error).code);
        assertNull(CalvofenSDK.videoPresentation().getCurrentPresentation());
    }

    @Test
    public void theOtherPushesReachTheBus() {
        String me = CalvofenSDK.session().getParticipantId();
        // An unknown type and an unmodelled field ("extra") do not stop the pushes after them from
        // being decoded and posted.
        server.push(me, "{\"type\":\"Unknown\"}");
        server.push(me, "{\"type\":\"FilePresentationUpdated\",\"conferenceId\":\"c1\",\"fileId\":\"f1\",\"position\":3,\"userId\":\"u1\",\"extra\":1}");
        server.push(me, "{\"type\":\"ConferenceEnded\"}");

        // ConferenceEnded is pushed last; waiting for it relies on pushes being handled in order,
        // so that FilePresentationUpdated is on the bus by then.
        waitUntil("the pushes", () -> !events.of(ConferenceEnded.class).isEmpty());
        FilePresentationUpdated file = events.of(FilePresentationUpdated.class).get(0);
        assertEquals("f1", file.fileId);
        assertEquals(3, file.position);
        assertEquals("u1", file.userId);
    }

    /** A second participant signed in on another device: its socket keeps the frames pushed to it. */
    private class Other extends WebSocketListener {
        /**
         * onMessage fills this queue on OkHttp's listener thread while the test thread polls it.
         * The blocking queue hands each frame over in arrival order.
         */
        final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        final String id;
        final WebSocket socket;

        /**
         * Signs in with a token the server issues for 60_000 ms. It takes participantId from the
         * JSON answer and the session cookie as the name=value part of Set-Cookie before its first
         * ';'. It then opens the websocket with both, and returns only once the server counts one
         * socket for this id, so later pushes have a socket to reach.
         */
        Other() throws Exception {
            String token = server.issueToken(60_000);
            OkHttpClient client = new OkHttpClient();
            String cookie;
            // try-with-resources closes the response and its body once the id and cookie are read.
            try (Response response = client.newCall(new Request.Builder().url(server.url() + "v1/session")
                    .header("Authorization", "Bearer " + token)
                    .post(RequestBody.create("{\"name\":\"Other\"}", MediaType.get("application/json"))).build()).execute()) {
                id = EventsFactory.mapping(response.body().string(), Map.class).get("participantId").toString();
                cookie = response.header("Set-Cookie").split(";")[0];
            }
            socket = client.newWebSocket(new Request.Builder().url(server.url() + "v1/session/websocket?Token=" + token)
                    .header("Cookie", cookie).build(), this);
            waitUntil("the socket of the other participant", () -> 1 == server.socketCount(id));
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            frames.add(text);
        }

        <T> T next(Class<T> klass) throws InterruptedException {
            // Waits up to TIMEOUT_MS; null means nothing arrived, which fails with the message
            // below instead of a NullPointerException.
            String frame = frames.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            assertNotNull("no push to the other participant", frame);
            // cast throws ClassCastException if the next push decodes to another event type.
            return klass.cast(EventsFactory.decode(frame));
        }

        /** @return the key of the next push, which must be of that class */
        String nextKey(Class<? extends Event> klass) throws InterruptedException {
            String frame = frames.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            assertNotNull("no push to the other participant", frame);
            // The raw frame is the failure message, so a push out of order shows what did arrive.
            assertTrue(frame, klass.isInstance(EventsFactory.decode(frame)));
            // The key is read from the raw JSON map; String.valueOf turns a missing key into
            // "null", which fails the comparison with the real key.
            return String.valueOf(EventsFactory.mapping(frame, Map.class).get("key"));
        }
    }
}
