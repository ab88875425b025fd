/*
 * Stand-in for the conference part of the Calvofen backend's REST API, on the stand-in server: it
 * creates conferences with ids and aliases, lets participants join them (answering with the
 * participants, whether each sends its audio, and an SDP offer that announces the audio of the
 * others on air), takes the answer, lets them leave, and replays a conference that took place as
 * a new conference.
 */
package com.calvofen.host.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;

public final class ConferenceRoutes {

    /** A conference: its alias, its participants with their status, those that send their audio, and the answers they sent. */
    public static final class Conference {
        public final String id;
        public final String alias;
        public final JsonNode params;
        public final Map<String, String> participants = new LinkedHashMap<>();
        public final Set<String> sendingAudio = ConcurrentHashMap.newKeySet();
        public final Map<String, JsonNode> answers = new ConcurrentHashMap<>();
        public volatile boolean tookPlace;

        Conference(String id, String alias, JsonNode params) {
            this.id = id;
            this.alias = alias;
            this.params = params;
        }
    }

    /** conference id to conference */
    public static final Map<String, Conference> conferences = new ConcurrentHashMap<>();

    private static ConferenceServer installed;

    private ConferenceRoutes() {
    }

    /** Adds the conference routes to the server, once. */
    public static synchronized void install(ConferenceServer server) {
        if (server == installed) return;
        installed = server;
        server.route("POST", "/v1/conferences/create", ConferenceRoutes::create);
        server.route("POST", "/v1/conferences/{conferenceId}/join", ConferenceRoutes::join);
        server.route("POST", "/v1/conferences/{conferenceId}/answer", ConferenceRoutes::answer);
        server.route("POST", "/v1/conferences/{conferenceId}/leave", ConferenceRoutes::leave);
        server.route("POST", "/v1/conferences/{conferenceId}/replay", ConferenceRoutes::replay);
    }

    /** @return the conference of that alias that is not a replay, null when none */
    public static Conference byAlias(String alias) {
        for (Conference conference : conferences.values()) {
            if (null != alias && alias.equals(conference.alias) && !conference.id.startsWith("replay-")) return conference;
        }
        return null;
    }

    /** Puts a participant that is not signed in through the SDK on air in the conference, sending its audio. */
    public static void addRemote(String conferenceId, String participantId) {
        Conference conference = conferences.get(conferenceId);
        synchronized (conference) {
            conference.participants.put(participantId, "ON_AIR");
            conference.sendingAudio.add(participantId);
        }
    }

    private static MockResponse create(ConferenceServer.Call call) throws Exception {
        JsonNode body = call.body();
        String alias = body.path("alias").asText(null);
        Conference conference = byAlias(alias);
        boolean isNew = null == conference;
        if (isNew) {
            conference = new Conference(UUID.randomUUID().toString(), alias, body.path("params"));
            conferences.put(conference.id, conference);
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("conferenceId", conference.id);
        answer.put("conferenceAlias", conference.alias);
        answer.put("isNew", isNew);
        return ConferenceServer.ok(answer);
    }

    private static MockResponse join(ConferenceServer.Call call) throws Exception {
        Conference conference = conferences.get(call.params.get("conferenceId"));
        if (null == conference) return ConferenceServer.error(404, "unknown_conference", call.params.get("conferenceId"));
        if (null == call.participantId) return ConferenceServer.error(403, "not_signed_in", "No participant for this session");
        boolean listener = "LISTENER".equals(call.body().path("participantType").asText());
        boolean sendsAudio = !listener && call.body().path("options").path("constraints").path("audio").asBoolean();

        ConferenceServer server = ConferenceServer.shared();
        ObjectNode answer = ConferenceServer.json.createObjectNode();
        answer.put("conferenceId", conference.id).put("conferenceAlias", conference.alias)
                .put("dolbyVoice", conference.params.path("dolbyVoice").asBoolean(false));
        ArrayNode participants = answer.putArray("participants");
        StringBuilder audio = new StringBuilder();
        synchronized (conference) {
            conference.participants.put(call.participantId, "ON_AIR");
            if (sendsAudio) conference.sendingAudio.add(call.participantId);
            else conference.sendingAudio.remove(call.participantId);
            conference.tookPlace = true;
            for (Map.Entry<String, String> entry : conference.participants.entrySet()) {
                JsonNode info = server.participants.get(entry.getKey());
                ObjectNode participant = participants.addObject().put("participantId", entry.getKey())
                        .put("status", entry.getValue()).put("audioTransmitting", conference.sendingAudio.contains(entry.getKey()));
                if (null != info) participant.put("externalId", info.path("externalId").asText(null)).set("info", info);
                if (!entry.getKey().equals(call.participantId) && "ON_AIR".equals(entry.getValue())) {
                    audio.append("a=msid:").append(entry.getKey()).append(' ').append(entry.getKey()).append("-audio\r\n");
                }
            }
        }
        ObjectNode offer = answer.putObject("offer").put("participantId", call.participantId).put("state", "CREATE");
        offer.putObject("description").put("type", "offer").put("sdp", "v=0\r\no=- 1 2 IN IP4 localhost\r\ns=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\n" + (listener ? "a=sendonly\r\n" : "a=sendrecv\r\n") + audio
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\n" + (listener ? "a=sendonly\r\n" : "a=sendrecv\r\n"));
        offer.putArray("candidates").addObject().put("sdpMid", "0").put("sdpMLineIndex", 0)
                .put("sdp", "candidate:1 1 udp 2122260223 host-server.local 9 typ host");
        return ConferenceServer.ok(answer);
    }

    private static MockResponse answer(ConferenceServer.Call call) throws Exception {
        Conference conference = conferences.get(call.params.get("conferenceId"));
        JsonNode body = call.body();
        String participantId = body.path("participantId").asText();
        if (null == conference || !conference.participants.containsKey(participantId)) {
            return ConferenceServer.error(404, "unknown_participant", participantId);
        }
        if (!"answer".equals(body.path("description").path("type").asText())) {
            return ConferenceServer.error(400, "invalid_answer", String.valueOf(body));
        }
        conference.answers.put(participantId, body.path("description"));
        return new MockResponse();
    }

    private static MockResponse leave(ConferenceServer.Call call) throws Exception {
        Conference conference = conferences.get(call.params.get("conferenceId"));
        if (null == conference || null == call.participantId) {
            return ConferenceServer.error(404, "unknown_conference", call.params.get("conferenceId"));
        }
        synchronized (conference) {
            conference.participants.put(call.participantId, "LEFT");
        }
        return ConferenceServer.ok(new HashMap<>());
    }

    private static MockResponse replay(ConferenceServer.Call call) throws Exception {
        Conference recorded = conferences.get(call.params.get("conferenceId"));
        if (null == recorded || !recorded.tookPlace) {
            return ConferenceServer.error(404, "no_recording", "No conference took place with id " + call.params.get("conferenceId"));
        }
        Conference replay = new Conference("replay-" + UUID.randomUUID(), recorded.alias, recorded.params);
        conferences.put(replay.id, replay);
        Map<String, Object> answer = new HashMap<>();
        answer.put("conferenceId", replay.id);
        answer.put("conferenceAlias", replay.alias);
        answer.put("isProtected", false);
        answer.put("offset", call.body().path("offset").asLong());
        return ConferenceServer.ok(answer);
    }
}
