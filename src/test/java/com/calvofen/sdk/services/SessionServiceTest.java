/*
 * Tests the session service against the test server. Open signs in, connects the socket and waits
 * for the server's telemetry configuration. Open again while open keeps the participant, and open
 * without arguments after a close signs in with the last ParticipantInfo. Close logs out, closes
 * the socket and posts a logout event. Open rejects on null info, a missing server url or a wrong
 * secret. The socket reconnects when the server drops it, and a socket that cannot connect makes
 * open resolve false. An ack sent with no session waits and goes out on connect. Each test opens
 * and closes the session itself and restores anything it changes in finally blocks.
 */
package com.calvofen.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calvofen.CalvofenSDK;
import com.calvofen.SdkTestBase;
import com.calvofen.host.server.ConferenceServer;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.events.error.HttpException;
import com.calvofen.sdk.events.sdk.SdkLogoutSuccessEvent;
import com.calvofen.sdk.events.sdk.WebSocketExpandedStateChangeEvent;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.services.authenticate.WebSocketExpandedState;
import com.calvofen.sdk.services.authenticate.WebSocketState;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;


public class SessionServiceTest extends SdkTestBase {

    private static SessionService session() {
        return CalvofenSDK.session();
    }

    /**
     * The HTTP layer that CalvofenSDK.initialize hands the credentials to: the SDK keeps its first
     * ones for the process, so the tests of other credentials set them here (and restore them after).
     */
    private static CalvofenHttp http() {
        return session().getSdkEnvironmentHolder().calvofenHttp;
    }

    @Test
    public void openSignsInAndConnectsTheSocketThenOpenReusesTheParticipant() {
        // Starts closed, so the open below signs in anew instead of reusing a session.
        closeSession();
        ParticipantInfo info = new ParticipantInfo("Ada", "ext-ada", null);
        assertTrue(await(session().open(info)));

        String id = session().getParticipantId();
        assertTrue(session().isOpen());
        assertEquals(WebSocketState.CONNECTED, session().socketState());
        assertEquals(WebSocketExpandedState.CONNECTED, session().expandedSocketState());
        assertEquals("ext-ada", server.participants.get(id).get("externalId").asText());
        assertSame(info, session().getParticipantInfo());
        assertEquals(id, session().getParticipant().getId());
        assertTrue(session().isLocalParticipant(session().getParticipant()));
        waitUntil("the socket on the server", () -> 1 == server.socketCount(id));
        // open() waited for the telemetry configuration of the server
        assertEquals(3600, CalvofenSDK.telemetry().getConfiguration().ttl);

        // Open while already open resolves true and keeps the same participant id.
        assertTrue(await(session().open()));
        assertEquals(id, session().getParticipantId());
        closeSession();
        // Open with no argument after a close signs in again with the stored ParticipantInfo; the
        // server's new participant has the same external id.
        assertTrue(await(session().open()));
        assertEquals("ext-ada", server.participants.get(session().getParticipantId()).get("externalId").asText());
        closeSession();
    }

    @Test
    public void closeLogsOutClosesTheSocketAndPostsSuccess() {
        openSession();
        String id = session().getParticipantId();
        Events events = new Events();
        EventBus.getDefault().register(events);
        try {
            assertTrue(await(session().close()));
            waitUntil("the logout event", () -> !events.of(SdkLogoutSuccessEvent.class).isEmpty());
        } finally {
            EventBus.getDefault().unregister(events);
        }
        // The server has forgotten the participant and the session holds no id.
        assertFalse(server.participants.containsKey(id));
        assertNull(session().getParticipantId());
        assertFalse(session().isOpen());
        assertEquals(WebSocketState.CLOSED, session().socketState());
        waitUntil("the socket closed on the server", () -> 0 == server.socketCount(id));
    }

    @Test
    public void openRejectsWithoutParticipantServerUrlOrWithAWrongSecret() {
        closeSession();
        // Open with a null ParticipantInfo rejects.
        assertNotNull(awaitError(session().open(null)));
        Environment environment = (Environment) session().getSdkEnvironmentHolder().calvofenEnvironmentHolder;
        // The environment field is set directly; the finally block puts the test server's url back
        // so later opens reach it.
        environment.serverUrl = null;
        try {
            // each open answers, the later ones too
            assertTrue(awaitError(session().open(new ParticipantInfo("Eve", "ext-eve", null))) instanceof IllegalArgumentException);
            // Open with no argument also rejects while the url is missing.
            assertNotNull(awaitError(session().open()));
        } finally {
            environment.serverUrl = server.url();
        }
        // With the wrong secret the server answers 401 and the session stays closed; finally
        // restores the right credentials.
        http().initialize(ConferenceServer.CONSUMER_KEY, "wrong-secret", null, null);
        try {
            Throwable error = awaitError(session().open(new ParticipantInfo("Eve", "ext-eve", null)));
            assertEquals(401, ((HttpException) error).code);
            assertFalse(session().isOpen());
        } finally {
            http().initialize(ConferenceServer.CONSUMER_KEY, ConferenceServer.CONSUMER_SECRET, null, null);
        }
        // a later initialize is ignored: the SDK keeps its credentials
        CalvofenSDK.initialize("ignored-token", () -> Promise.resolve("ignored"));
        openSession();
        closeSession();
    }

    @Test
    public void theSocketReconnectsWhenDroppedAndWaitersOfAFailedSocketGetFalse() {
        openSession();
        String id = session().getParticipantId();
        waitUntil("the socket on the server", () -> 1 == server.socketCount(id));
        Events events = new Events();
        EventBus.getDefault().register(events);
        try {
            // The server closes the socket from its side. The wait needs the session open again,
            // one socket for the id and an expanded-state event, the first of which is
            // RECONNECTING.
            server.drop(id);
            waitUntil("a new socket", () -> session().isOpen() && 1 == server.socketCount(id)
                    && !events.of(WebSocketExpandedStateChangeEvent.class).isEmpty());
            assertEquals(WebSocketExpandedState.RECONNECTING, events.of(WebSocketExpandedStateChangeEvent.class).get(0).state);
        } finally {
            EventBus.getDefault().unregister(events);
        }

        closeSession();
        // A 503 for the websocket request makes the socket fail; open then resolves false rather
        // than rejecting.
        server.failures.put("GET /v1/session/websocket", 503);
        try {
            assertFalse(await(session().open(new ParticipantInfo("Ada", "ext-ada", null))));
        } finally {
            server.failures.clear();
            closeSession();
        }
    }

    @Test
    public void queuedAcksAreSentOnConnect() {
        closeSession();
        // With no session the ack cannot be sent and false is returned. After the next open it
        // reaches the server as an Ack frame carrying the token.
        assertFalse(session().sendConferenceAccessTokenAck("conference-token"));
        openSession();
        waitUntil("the queued ack", () -> server.received.contains("{\"type\":\"Ack\",\"token\":\"conference-token\"}"));
        closeSession();
    }
}
