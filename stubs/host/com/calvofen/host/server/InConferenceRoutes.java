/*
 * Stand-in for the in-conference part of the Calvofen backend, on the stand-in server: the media
 * start and stop of a participant (the local start answered with a new offer), the video forwarding
 * options, and what the backend pushes to the participants of a conference when another client
 * joins or leaves it (participants changed with a new offer), when videos are forwarded, speakers
 * change, an invitation comes, or the conference ends.
 */
package com.calvofen.host.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;

public final class InConferenceRoutes {

    /** "conferenceId participantId start|stop" of each media request, in order */
    public static final List<String> media = new CopyOnWriteArrayList<>();
    /** the video forwarding options received, in order */
    public static final List<JsonNode> forwarding = new CopyOnWriteArrayList<>();

    private static ConferenceServer installed;

    private InConferenceRoutes() {
    }

    /** Adds the in-conference routes (and the conference routes) to the server, once. */
    public static synchronized void install(ConferenceServer server) {
        ConferenceRoutes.install(server);
        if (server == installed) return;
        installed = server;
        server.route("POST", "/v1/conferences/{conferenceId}/participants/{participantId}/media/start", call -> media(call, "start"));
        server.route("POST", "/v1/conferences/{conferenceId}/participants/{participantId}/media/stop", call -> media(call, "stop"));
        server.route("POST", "/v1/conferences/{conferenceId}/videoForwarding", InConferenceRoutes::videoForwarding);
    }

    /** Another client joins the conference, sending audio and video: the others get it and a new offer. */
    public static void joinRemote(String conferenceId, String remoteId) {
        ConferenceRoutes.addRemote(conferenceId, remoteId);
        changed(conferenceId, remoteId);
    }

    /** That client leaves: the others get it LEFT and a new offer without its streams. */
    public static void leaveRemote(String conferenceId, String remoteId) {
        ConferenceRoutes.Conference conference = ConferenceRoutes.conferences.get(conferenceId);
        synchronized (conference) {
            conference.participants.put(remoteId, "LEFT");
        }
        changed(conferenceId, remoteId);
    }

    public static void forward(String conferenceId, String to, List<String> forwarded) {
        ObjectNode push = event("VideoForwardedChanged", conferenceId);
        push.putPOJO("videoForwardedId", forwarded);
        ConferenceServer.shared().push(to, push);
    }

    public static void speakers(String conferenceId, List<String> speaking) {
        ObjectNode push = event("ActiveSpeakerChange", conferenceId);
        push.putPOJO("activeSpeakers", speaking);
        toConference(conferenceId, null, push);
    }

    /** The inviter, signed in, invites that participant to the conference. */
    public static void invite(String participantId, String conferenceId, String inviterId) {
        ObjectNode push = event("InvitationReceived", conferenceId).put("participantId", participantId)
                .put("confAlias", ConferenceRoutes.conferences.get(conferenceId).alias);
        JsonNode info = ConferenceServer.shared().participants.get(inviterId);
        push.putObject("inviter").put("userId", inviterId).put("externalName", info.path("name").asText(null))
                .put("externalId", info.path("externalId").asText(null));
        ConferenceServer.shared().push(participantId, push);
    }

    /** The conference ends (ConferenceEnded) or is destroyed (ConferenceDestroyedPush) for all in it. */
    public static void end(String conferenceId, boolean destroyed) {
        toConference(conferenceId, null, event(destroyed ? "ConferenceDestroyedPush" : "ConferenceEnded", conferenceId));
    }

    private static ObjectNode event(String type, String conferenceId) {
        return ConferenceServer.json.createObjectNode().put("type", type).put("conferenceId", conferenceId);
    }

    private static void changed(String conferenceId, String participantId) {
        ConferenceRoutes.Conference conference = ConferenceRoutes.conferences.get(conferenceId);
        List<String> others = new ArrayList<>();
        ObjectNode push = event("ParticipantsChanged", conferenceId);
        synchronized (conference) {
            push.putArray("participants").addObject().put("participantId", participantId)
                    .put("status", conference.participants.get(participantId))
                    .put("audioTransmitting", conference.sendingAudio.contains(participantId));
            for (Map.Entry<String, String> entry : conference.participants.entrySet()) {
                if (!entry.getKey().equals(participantId) && "ON_AIR".equals(entry.getValue())) others.add(entry.getKey());
            }
        }
        for (String other : others) ConferenceServer.shared().push(other, push.deepCopy().set("offer", offer(conference, other)));
    }

    private static void toConference(String conferenceId, String except, Object push) {
        ConferenceRoutes.Conference conference = ConferenceRoutes.conferences.get(conferenceId);
        List<String> inIt = new ArrayList<>();
        synchronized (conference) {
            for (Map.Entry<String, String> entry : conference.participants.entrySet()) {
                if (!entry.getKey().equals(except) && "ON_AIR".equals(entry.getValue())) inIt.add(entry.getKey());
            }
        }
        for (String participantId : inIt) ConferenceServer.shared().push(participantId, push);
    }

    /** The offer to that participant: the audio and video of every other participant on air. */
    private static ObjectNode offer(ConferenceRoutes.Conference conference, String to) {
        StringBuilder audio = new StringBuilder();
        StringBuilder video = new StringBuilder();
        synchronized (conference) {
            for (Map.Entry<String, String> entry : conference.participants.entrySet()) {
                if (entry.getKey().equals(to) || !"ON_AIR".equals(entry.getValue())) continue;
                audio.append("a=msid:").append(entry.getKey()).append(' ').append(entry.getKey()).append("-audio\r\n");
                video.append("a=msid:").append(entry.getKey()).append(' ').append(entry.getKey()).append("-video\r\n");
            }
        }
        ObjectNode offer = ConferenceServer.json.createObjectNode().put("participantId", to).put("state", "UPDATE");
        offer.putObject("description").put("type", "offer").put("sdp", "v=0\r\no=- 1 3 IN IP4 localhost\r\ns=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\n" + audio
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=sendrecv\r\n" + video);
        offer.putArray("candidates");
        return offer;
    }

    private static MockResponse media(ConferenceServer.Call call, String action) throws Exception {
        String conferenceId = call.params.get("conferenceId");
        String participantId = call.params.get("participantId");
        ConferenceRoutes.Conference conference = ConferenceRoutes.conferences.get(conferenceId);
        if (null == conference || !"ON_AIR".equals(conference.participants.get(participantId))) {
            return ConferenceServer.error(404, "unknown_participant", participantId);
        }
        media.add(conferenceId + " " + participantId + " " + action);
        // the local participant starting its audio answers a new offer
        if ("start".equals(action) && participantId.equals(call.participantId)) {
            return ConferenceServer.ok(offer(conference, participantId));
        }
        return ConferenceServer.ok(ConferenceServer.json.createObjectNode());
    }

    private static MockResponse videoForwarding(ConferenceServer.Call call) throws Exception {
        String conferenceId = call.params.get("conferenceId");
        if (!ConferenceRoutes.conferences.containsKey(conferenceId)) {
            return ConferenceServer.error(404, "unknown_conference", conferenceId);
        }
        JsonNode body = call.body();
        forwarding.add(body);
        // the participants asked for, else the others on air, up to the max (4 when not given)
        List<String> forwarded = new ArrayList<>();
        for (JsonNode id : body.path("participants")) forwarded.add(id.asText());
        ConferenceRoutes.Conference conference = ConferenceRoutes.conferences.get(conferenceId);
        synchronized (conference) {
            for (Map.Entry<String, String> entry : conference.participants.entrySet()) {
                if (!body.path("participants").isArray() && !entry.getKey().equals(call.participantId)
                        && "ON_AIR".equals(entry.getValue())) forwarded.add(entry.getKey());
            }
        }
        int max = body.path("maxVideoForwarding").isInt() ? body.path("maxVideoForwarding").asInt() : 4;
        forward(conferenceId, call.participantId, forwarded.subList(0, Math.min(max, forwarded.size())));
        return new MockResponse();
    }
}
