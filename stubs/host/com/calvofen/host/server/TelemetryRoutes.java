/*
 * Stand-in for the telemetry part of the Calvofen backend, on the stand-in server: it takes the
 * device information, the batches of statistics and the Dolby Voice client files (dump and log)
 * that the SDK sends, and pushes the statistics of a conference (ConferenceStats) to its
 * participants on air, as the backend does while a conference runs.
 */
package com.calvofen.host.server;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;

public final class TelemetryRoutes {

    /** A file uploaded for a conference: "dump" or "log", and the multipart body as text. */
    public static final class Upload {
        public final String conferenceId;
        public final String kind;
        public final String body;

        Upload(String conferenceId, String kind, String body) {
            this.conferenceId = conferenceId;
            this.kind = kind;
            this.body = body;
        }
    }

    /** the device information received, in order */
    public static final List<JsonNode> devices = new CopyOnWriteArrayList<>();
    /** every statistics sample received, singly or in a batch, in order */
    public static final List<JsonNode> stats = new CopyOnWriteArrayList<>();
    /** the number of samples of each batch received, in order */
    public static final List<Integer> batches = new CopyOnWriteArrayList<>();
    public static final List<Upload> uploads = new CopyOnWriteArrayList<>();

    private static ConferenceServer installed;

    private TelemetryRoutes() {
    }

    /** Adds the telemetry routes to the server, once. */
    public static synchronized void install(ConferenceServer server) {
        if (server == installed) return;
        installed = server;
        server.route("POST", "/v1/telemetry/device", call -> {
            devices.add(call.body());
            return new MockResponse();
        });
        server.route("POST", "/v1/telemetry/stats", call -> {
            stats.add(call.body());
            return new MockResponse();
        });
        server.route("POST", "/v1/telemetry/stats/batch", call -> {
            JsonNode batch = call.body();
            if (!batch.isArray()) return ConferenceServer.error(400, "invalid_batch", "A batch is a list of samples");
            for (JsonNode sample : batch) stats.add(sample);
            batches.add(batch.size());
            return new MockResponse();
        });
        server.route("POST", "/v1/telemetry/conferences/{conferenceId}/dvc/dump", call -> upload(call, "dump"));
        server.route("POST", "/v1/telemetry/conferences/{conferenceId}/dvc/log", call -> upload(call, "log"));
    }

    private static MockResponse upload(ConferenceServer.Call call, String kind) {
        String body = call.request.getBody().readUtf8();
        String type = call.request.getHeader("Content-Type");
        if (null == type || !type.startsWith("multipart/") || !body.contains("name=\"file\"")) {
            return ConferenceServer.error(400, "no_file", "The file goes in the part \"file\"");
        }
        uploads.add(new Upload(call.params.get("conferenceId"), kind, body));
        return new MockResponse();
    }

    /** Pushes the statistics of the conference to each of its participants on air. */
    public static void pushConferenceStats(String conferenceId) {
        ConferenceRoutes.Conference conference = ConferenceRoutes.conferences.get(conferenceId);
        Map<String, Object> push = new HashMap<>();
        push.put("type", "ConferenceStats");
        push.put("conference_id", conferenceId);
        synchronized (conference) {
            for (Map.Entry<String, String> participant : conference.participants.entrySet()) {
                if ("ON_AIR".equals(participant.getValue())) ConferenceServer.shared().push(participant.getKey(), push);
            }
        }
    }
}
