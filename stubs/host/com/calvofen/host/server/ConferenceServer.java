/*
 * Stand-in for the Calvofen conference backend: its sign-in (oauth2/token), its REST API and the
 * websocket of the session, served in process on localhost by mockwebserver. It keeps the state the
 * SDK gives it (tokens, participants, open sockets) and pushes events to each connected participant.
 */
package com.calvofen.host.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Credentials;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.internal.ws.RealWebSocket;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * One server holds the whole state; each path is a {@link Route} added with {@link #route}. A route
 * is reached only with a valid "Authorization: Bearer token" unless it is added with
 * {@link #publicRoute}; the participant of a request is the one of its session cookie.
 */
public class ConferenceServer extends Dispatcher {

    public static final String CONSUMER_KEY = "host-consumer-key";
    public static final String CONSUMER_SECRET = "host-consumer-secret";
    public static final long TOKEN_TTL_MS = 3_600_000;
    private static final String SESSION_COOKIE = "calvofen_session";

    private static ConferenceServer shared;

    public static final ObjectMapper json = new ObjectMapper();
    /** participant id to the participant info it signed in with */
    public final Map<String, JsonNode> participants = new ConcurrentHashMap<>();
    /** the text frames received on the websockets, in order */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** "METHOD /pattern" of a route to the error code it answers instead, while set */
    public final Map<String, Integer> failures = new ConcurrentHashMap<>();
    /** the body of GET v1/telemetry/configuration */
    public final ObjectNode telemetryConfiguration = json.createObjectNode();

    private final MockWebServer web = new MockWebServer();
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<String, Boolean> publicRoutes = new ConcurrentHashMap<>();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, List<WebSocket>> sockets = new ConcurrentHashMap<>();

    public interface Route {
        MockResponse handle(Call call) throws Exception;
    }

    /** A request as a route sees it. */
    public class Call {
        public final RecordedRequest request;
        /** the values of the {name} segments of the pattern */
        public final Map<String, String> params;
        /** the participant of the session cookie, null when none is signed in */
        public final String participantId;

        Call(RecordedRequest request, Map<String, String> params) {
            this.request = request;
            this.params = params;
            String cookie = request.getHeader("Cookie");
            String id = null;
            if (null != cookie) {
                for (String part : cookie.split(";\\s*")) {
                    if (part.startsWith(SESSION_COOKIE + "=")) id = part.substring(SESSION_COOKIE.length() + 1);
                }
            }
            participantId = null != id && participants.containsKey(id) ? id : null;
        }

        public JsonNode body() throws IOException {
            String text = request.getBody().readUtf8();
            return text.isEmpty() ? json.createObjectNode() : json.readTree(text);
        }
    }

    /** @return the server of this process, started on first use */
    public static synchronized ConferenceServer shared() {
        if (null == shared) {
            shared = new ConferenceServer();
            try {
                shared.web.setDispatcher(shared);
                shared.web.start(InetAddress.getByName("localhost"), 0);
            } catch (IOException e) {
                throw new IllegalStateException("The stand-in server could not start", e);
            }
        }
        return shared;
    }

    private ConferenceServer() {
        telemetryConfiguration.put("enabled", false).put("batch", 3).put("samplingFreqSec", 10).put("ttl", 3600);
        telemetryConfiguration.putObject("dvc").put("enabled", false).put("logLevel", "info");

        publicRoute("POST", "/oauth2/token", this::token);
        publicRoute("GET", "/v1/session/websocket", this::websocket);
        route("POST", "/v1/session", this::identify);
        route("DELETE", "/v1/session/{participantId}", this::logout);
        route("GET", "/v1/telemetry/configuration", call -> ok(telemetryConfiguration));
    }

    /** @return the base url the SDK is pointed at, ending with "/" */
    public String url() {
        return web.url("/").toString();
    }

    public void route(String method, String pattern, Route route) {
        routes.put(method + " " + pattern, route);
    }

    public void publicRoute(String method, String pattern, Route route) {
        route(method, pattern, route);
        publicRoutes.put(method + " " + pattern, true);
    }

    /** @return a token valid for that long (already expired when negative) */
    public String issueToken(long ttlMs) {
        String token = "tk-" + UUID.randomUUID();
        tokens.put(token, System.currentTimeMillis() + ttlMs);
        return token;
    }

    /** Sends the event (a JSON string, or an object written as JSON) on each socket of the participant. */
    public void push(String participantId, Object event) {
        String text;
        try {
            text = event instanceof String ? (String) event : json.writeValueAsString(event);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        List<WebSocket> open = sockets.get(participantId);
        if (null != open) for (WebSocket socket : open) socket.send(text);
    }

    /** @return the number of open sockets of the participant */
    public int socketCount(String participantId) {
        List<WebSocket> open = sockets.get(participantId);
        return null == open ? 0 : open.size();
    }

    /** Drops the sockets of the participant without a close handshake, as a lost connection. */
    public void drop(String participantId) {
        List<WebSocket> open = sockets.remove(participantId);
        if (null == open) return;
        try {
            // closing the stream of the socket closes the connection under the websocket
            Field streams = RealWebSocket.class.getDeclaredField("streams");
            streams.setAccessible(true);
            for (WebSocket socket : open) ((RealWebSocket.Streams) streams.get(socket)).getSink().close();
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static MockResponse ok(Object body) throws IOException {
        return new MockResponse().setHeader("Content-Type", "application/json")
                .setBody(json.writeValueAsString(body));
    }

    public static MockResponse error(int code, String errorCode, String description) {
        Map<String, String> body = new HashMap<>();
        body.put("error_code", errorCode);
        body.put("error_reason", errorCode);
        body.put("error_description", description);
        try {
            return ok(body).setResponseCode(code);
        } catch (IOException e) {
            return new MockResponse().setResponseCode(code);
        }
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String[] path = request.getRequestUrl().encodedPath().split("/");
        // the route with the fewest {name} segments wins: "/a/create" before "/a/{id}"
        String routeKey = null;
        Map<String, String> params = null;
        for (String key : routes.keySet()) {
            String[] parts = key.split(" ");
            Map<String, String> found = parts[0].equals(request.getMethod()) ? match(parts[1].split("/"), path) : null;
            if (null != found && (null == params || found.size() < params.size())) {
                routeKey = key;
                params = found;
            }
        }
        if (null == routeKey) return error(404, "not_found", request.getMethod() + " " + request.getPath());

        Integer failure = failures.get(routeKey);
        if (null != failure) return error(failure, "forced_failure", routeKey);
        if (!publicRoutes.containsKey(routeKey)) {
            String authorization = request.getHeader("Authorization");
            MockResponse refused = checkToken(null == authorization ? null : authorization.replace("Bearer ", ""));
            if (null != refused) return refused;
        }
        try {
            return routes.get(routeKey).handle(new Call(request, params));
        } catch (Exception e) {
            return error(500, "server_error", String.valueOf(e));
        }
    }

    private static Map<String, String> match(String[] pattern, String[] path) {
        if (pattern.length != path.length) return null;
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i].startsWith("{")) {
                params.put(pattern[i].substring(1, pattern[i].length() - 1), path[i]);
            } else if (!pattern[i].equals(path[i])) {
                return null;
            }
        }
        return params;
    }

    private MockResponse checkToken(String token) {
        Long expiresAt = null == token ? null : tokens.get(token);
        if (null == expiresAt) return error(401, "invalid_token", "Unknown access token");
        if (expiresAt <= System.currentTimeMillis()) return error(401, "expired_token", "The access token expired");
        return null;
    }

    private MockResponse token(Call call) throws IOException {
        String expected = Credentials.basic(CONSUMER_KEY, CONSUMER_SECRET);
        if (!expected.equals(call.request.getHeader("Authorization"))
                || !call.request.getBody().readUtf8().contains("grant_type=client_credentials")) {
            return error(401, "invalid_client", "Wrong consumer key or secret");
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("access_token", issueToken(TOKEN_TTL_MS));
        answer.put("token_type", "Bearer");
        answer.put("expires_in", TOKEN_TTL_MS / 1000);
        return ok(answer);
    }

    private MockResponse identify(Call call) throws IOException {
        String participantId = UUID.randomUUID().toString();
        participants.put(participantId, call.body());
        Map<String, String> answer = new HashMap<>();
        answer.put("participantId", participantId);
        return ok(answer).addHeader("Set-Cookie", SESSION_COOKIE + "=" + participantId + "; Path=/");
    }

    private MockResponse logout(Call call) throws IOException {
        String participantId = call.params.get("participantId");
        if (null == participants.remove(participantId)) return error(404, "unknown_participant", participantId);
        return ok(new HashMap<>());
    }

    private MockResponse websocket(Call call) {
        MockResponse refused = checkToken(call.request.getRequestUrl().queryParameter("Token"));
        if (null != refused) return refused;
        if (null == call.participantId) return error(403, "not_signed_in", "No participant for this session");
        String participantId = call.participantId;
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                sockets.computeIfAbsent(participantId, id -> new CopyOnWriteArrayList<>()).add(webSocket);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                received.add(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
                remove(webSocket);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                remove(webSocket);
            }

            private void remove(WebSocket webSocket) {
                List<WebSocket> open = sockets.get(participantId);
                if (null != open) open.remove(webSocket);
            }
        });
    }
}
