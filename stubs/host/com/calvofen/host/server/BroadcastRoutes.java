/*
 * Stand-in for the messaging and video presentation parts of the Calvofen backend's REST API, on
 * the stand-in server: a message sent to a conference, and each action on its video presentation
 * (start, stop, play, pause, seek), are pushed on the websocket to each participant on air in it.
 */
package com.calvofen.host.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;

public final class BroadcastRoutes {

    /** conference id to its video presentation: key, url, timestamp */
    public static final Map<String, ObjectNode> presentations = new ConcurrentHashMap<>();

    private static ConferenceServer installed;

    private BroadcastRoutes() {
    }

    /** Adds the conference routes and these routes to the server, once. */
    public static synchronized void install(ConferenceServer server) {
        ConferenceRoutes.install(server);
        if (server == installed) return;
        installed = server;
        server.route("POST", "/v1/conferences/{conferenceId}/message", BroadcastRoutes::message);
        server.route("POST", "/v1/conferences/{conferenceId}/videopresentation/{action}", BroadcastRoutes::presentation);
    }

    private static MockResponse message(ConferenceServer.Call call) throws Exception {
        List<String> onAir = new ArrayList<>();
        MockResponse refused = onAir(call, onAir);
        if (null != refused) return refused;
        ObjectNode push = push("ChatMessage", call);
        push.set("message", call.body());
        for (String participantId : onAir) ConferenceServer.shared().push(participantId, push);
        return new MockResponse();
    }

    private static MockResponse presentation(ConferenceServer.Call call) throws Exception {
        List<String> onAir = new ArrayList<>();
        MockResponse refused = onAir(call, onAir);
        if (null != refused) return refused;
        String conferenceId = call.params.get("conferenceId");
        String action = call.params.get("action");
        JsonNode body = call.body();
        ObjectNode current = presentations.get(conferenceId);
        ObjectNode push;
        if ("start".equals(action)) {
            current = push("VideoPresentationStarted", call).put("key", UUID.randomUUID().toString())
                    .put("url", body.path("url").asText()).put("timestamp", 0L);
            presentations.put(conferenceId, current);
            push = current.deepCopy();
        } else if (null == current) {
            return ConferenceServer.error(404, "no_presentation", "No video presentation in " + conferenceId);
        } else if ("stop".equals(action)) {
            presentations.remove(conferenceId);
            push = push("VideoPresentationStopped", call).put("key", current.path("key").asText());
        } else {
            String type = "play".equals(action) ? "VideoPresentationPlay" : "pause".equals(action)
                    ? "VideoPresentationPause" : "seek".equals(action) ? "VideoPresentationSeek" : null;
            if (null == type) return ConferenceServer.error(404, "not_found", action);
            if (body.has("timestamp")) current.put("timestamp", body.path("timestamp").asLong());
            push = push(type, call).put("key", current.path("key").asText())
                    .put("timestamp", current.path("timestamp").asLong());
        }
        for (String participantId : onAir) ConferenceServer.shared().push(participantId, push);
        return new MockResponse();
    }

    /** @return an error answer unless the caller is on air in the conference; else fills onAir */
    private static MockResponse onAir(ConferenceServer.Call call, List<String> onAir) {
        ConferenceRoutes.Conference conference = ConferenceRoutes.conferences.get(call.params.get("conferenceId"));
        if (null == conference) return ConferenceServer.error(404, "unknown_conference", call.params.get("conferenceId"));
        synchronized (conference) {
            if (!"ON_AIR".equals(conference.participants.get(call.participantId))) {
                return ConferenceServer.error(403, "not_in_conference", "The participant is not in the conference");
            }
            for (Map.Entry<String, String> entry : conference.participants.entrySet()) {
                if ("ON_AIR".equals(entry.getValue())) onAir.add(entry.getKey());
            }
        }
        return null;
    }

    private static ObjectNode push(String type, ConferenceServer.Call call) {
        return ConferenceServer.json.createObjectNode().put("type", type)
                .put("conferenceId", call.params.get("conferenceId")).put("userId", call.participantId);
    }
}
