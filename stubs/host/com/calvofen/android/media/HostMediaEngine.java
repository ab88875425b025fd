// Stand-in for the native media engine (the libraries c++_shared, dvclient, dvdnr and MediaEngineJni), which cannot be
// had here: the state that the Robolectric shadows of MediaEngineNativeWrapper, MediaEngineEnvironment, MediaStream,
// AbstractMediaCryptoCallback and the SoLoader stand-in share. A plain engine: it keeps what it is given, answers an
// SDP offer and reports the remote streams that the offer announces. Like the native engine, its state is
// process-global. Callbacks into Java run on the calling thread, after the state lock is released.
package com.calvofen.android.media;

import android.content.Context;
import android.os.SystemClock;

import com.calvofen.android.media.crypto.AbstractNativeMediaCryptoCallback;
import com.calvofen.android.media.errors.CreatePeerConnectionError;
import com.calvofen.android.media.errors.DvcError;
import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.android.media.utils.DvcAlarm;
import com.calvofen.android.media.utils.DvcSeverity;
import com.calvofen.android.media.utils.MediaStats;
import com.zalsalin.voice.devicemanagement.DeviceManagerSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.PeerConnection;
import org.webrtc.VideoSink;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class HostMediaEngine {
    private static final Object LOCK = new Object();
    private static final List<String> LIBRARIES = Arrays.asList("c++_shared", "dvclient", "dvdnr", "MediaEngineJni");
    private static final Set<String> loaded = new HashSet<>();
    private static long nextHandle = 1;

    private static DeviceManagerSupport deviceManager;

    private static MediaEngine engine;
    private static String username;
    private static AbstractNativeMediaCryptoCallback crypto;
    private static boolean audio, muted, outputMuted, transparent, dnr;
    private static MediaEngine.ComfortNoiseLevel comfortNoise;
    private static long cameraSource, screenSource;
    private static double localLevel;
    private static long started;
    private static Map<DvcAlarm, DvcSeverity> alarms;
    private static final Map<String, Float> levels = new HashMap<>();
    private static final Map<String, Boolean> peerMuted = new HashMap<>();
    private static final Map<String, Peer> peers = new LinkedHashMap<>();
    private static final Map<Long, Stream> streams = new HashMap<>();
    private static final Map<Long, VideoSink> renderers = new HashMap<>();
    private static final Map<Long, Stream> attached = new HashMap<>();
    private static final Map<Long, ByteBuffer> memory = new ConcurrentHashMap<>();

    private HostMediaEngine() {
    }

    /** A remote stream: its owner (the msid stream id of the offer), its label and the ids of its tracks. */
    static final class Stream {
        final long ptr = handle();
        final String owner;
        final boolean screen;
        final List<String> audioTracks = new ArrayList<>();
        final List<String> videoTracks = new ArrayList<>();

        Stream(String owner, boolean screen) {
            this.owner = owner;
            this.screen = screen;
        }

        String label() {
            return !videoTracks.isEmpty() ? videoTracks.get(0) : audioTracks.isEmpty() ? null : audioTracks.get(0);
        }
    }

    /** A peer connection: the media sections of its remote description and the streams they announce. */
    private static final class Peer {
        final List<String[]> sections = new ArrayList<>(); // kind, mid, direction, formats, ["slides"] and "|msid"s
        Map<String, Stream> streams = new LinkedHashMap<>();
        boolean hasOffer, connected;
    }

    public static long handle() {
        synchronized (LOCK) {
            return nextHandle++;
        }
    }

    private static void run(List<Runnable> calls) {
        for (Runnable call : calls) call.run();
    }

    private static MediaEngine engineOrThrow() throws MediaEngineException {
        if (null == engine) throw new MediaEngineException("MediaEngine native is not initialized");
        return engine;
    }

    // <-- libraries and shared resources -->

    public static void loadLibrary(String name) {
        if (!LIBRARIES.contains(name)) throw new UnsatisfiedLinkError("couldn't find \"lib" + name + ".so\"");
        synchronized (LOCK) {
            loaded.add(name);
        }
    }

    public static void checkLoaded() {
        synchronized (LOCK) {
            if (!loaded.containsAll(LIBRARIES)) throw new UnsatisfiedLinkError("MediaEngineJni is not loaded");
        }
    }

    /** Keeps the shared resources and, as the native engine does, creates and starts the device manager. */
    static boolean initializeSharedResources(Context context) throws MediaEngineException {
        checkLoaded();
        if (null == context) throw new MediaEngineException("No context to initialize the shared resources");
        destroySharedResources();
        try {
            DeviceManagerSupport manager = new DeviceManagerSupport(context, handle(), 0);
            manager.start();
            synchronized (LOCK) {
                deviceManager = manager;
            }
            return true;
        } catch (Exception e) {
            throw new MediaEngineException("Unable to create the audio device manager: " + e.getMessage());
        }
    }

    static void destroySharedResources() {
        DeviceManagerSupport manager;
        synchronized (LOCK) {
            manager = deviceManager;
            deviceManager = null;
        }
        if (null != manager) {
            manager.stop();
            manager.destroy();
        }
    }

    /** The device manager created by the shared resources, or null. */
    public static DeviceManagerSupport deviceManager() {
        synchronized (LOCK) {
            return deviceManager;
        }
    }

    /**
     * Between two tests, as between two runs of a process: Robolectric quits every looper but the main one, so the
     * process-wide threads that MediaEngineEnvironment and MediaEngine start once are forgotten, and the engine is
     * emptied. The libraries stay loaded, as MediaEngineEnvironmentHelper loads them once.
     */
    public static void reset() {
        destroySharedResources();
        release();
        ReflectionHelpers.setStaticField(MediaEngineEnvironment.class, "ThreadMediaEngineEnvironmentLooper", null);
        ReflectionHelpers.setStaticField(MediaEngine.class, "ThreadHandler", null);
    }

    // <-- engine life -->

    /** Sends audio from Init when send_audio. */
    static boolean init(MediaEngine handler, String name, AbstractNativeMediaCryptoCallback callback, boolean sendAudio) {
        synchronized (LOCK) {
            if (null == handler) return false;
            release();
            engine = handler;
            username = name;
            crypto = callback;
            audio = sendAudio;
            started = SystemClock.uptimeMillis();
            dnr = true;
            comfortNoise = MediaEngine.ComfortNoiseLevel.DEFAULT;
            return true;
        }
    }

    static boolean isInitialized() {
        synchronized (LOCK) {
            return null != engine;
        }
    }

    static boolean release() {
        synchronized (LOCK) {
            engine = null;
            username = null;
            crypto = null;
            audio = muted = outputMuted = transparent = false;
            cameraSource = screenSource = 0;
            localLevel = 0;
            alarms = null;
            levels.clear();
            peerMuted.clear();
            peers.clear();
            streams.clear();
            attached.clear();
            return true;
        }
    }

    // <-- audio and its settings -->

    static void setAudio(boolean start) throws MediaEngineException {
        synchronized (LOCK) {
            engineOrThrow();
            audio = start;
        }
    }

    static boolean hasAudio() {
        synchronized (LOCK) {
            return audio;
        }
    }

    static void setMute(boolean mute) throws DvcError {
        synchronized (LOCK) {
            if (null == engine) throw new DvcError("MediaEngine native is not initialized");
            muted = mute;
        }
    }

    static boolean isMuted() {
        synchronized (LOCK) {
            return muted;
        }
    }

    /** False for a participant that the engine does not know. */
    static boolean setMutePeer(String participantId, boolean mute) {
        synchronized (LOCK) {
            if (!knows(participantId)) return false;
            peerMuted.put(participantId, mute);
            return true;
        }
    }

    static boolean isPeerMuted(String participantId) {
        synchronized (LOCK) {
            return Boolean.TRUE.equals(peerMuted.get(participantId));
        }
    }

    static boolean setMuteOutput(boolean mute) {
        synchronized (LOCK) {
            outputMuted = mute;
            return null != engine;
        }
    }

    static void setTransparentMode(boolean enable) throws MediaEngineException {
        synchronized (LOCK) {
            engineOrThrow();
            transparent = enable;
        }
    }

    static void setDNRMode(boolean enable) throws MediaEngineException {
        synchronized (LOCK) {
            engineOrThrow();
            dnr = enable;
        }
    }

    /** Deep noise reduction runs when it is on, the audio is started and transparent mode is off. */
    static boolean getDNRStatus() throws MediaEngineException {
        synchronized (LOCK) {
            engineOrThrow();
            return dnr && audio && !transparent;
        }
    }

    static void setComfortNoiseLevel(MediaEngine.ComfortNoiseLevel level) throws MediaEngineException {
        synchronized (LOCK) {
            engineOrThrow();
            if (null == level) throw new MediaEngineException("Invalid comfort noise level");
            comfortNoise = level;
        }
    }

    static MediaEngine.ComfortNoiseLevel getComfortNoiseLevel() throws MediaEngineException {
        synchronized (LOCK) {
            engineOrThrow();
            return comfortNoise;
        }
    }

    /**
     * Sets the level a participant talks at (null: the local user), as the audio that reaches the engine would.
     */
    public static void talk(String participantId, double level) {
        synchronized (LOCK) {
            if (null == participantId) localLevel = level;
            else levels.put(participantId, (float) level);
        }
    }

    /** Each remote participant with audio, at its level; 0 when it or the output is muted. */
    static void fetchTalkingLevels(ConcurrentHashMap<String, Float> talking) {
        synchronized (LOCK) {
            for (Stream stream : streams.values()) {
                if (stream.screen || stream.audioTracks.isEmpty()) continue;
                Float level = levels.get(stream.owner);
                boolean silent = outputMuted || Boolean.TRUE.equals(peerMuted.get(stream.owner)) || null == level;
                talking.put(stream.owner, silent ? 0f : level);
            }
        }
    }

    static double fetchTalkingLevel() {
        synchronized (LOCK) {
            return audio && !muted ? localLevel : 0;
        }
    }

    // <-- stats, alarms, dump -->

    /**
     * Outbound reports for the local user (its Init name, or a peer it sends on), inbound ones for a remote participant,
     * transport for a peer. The packets and bytes of a track grow with the time since Init: 50 audio packets of 160
     * bytes, 30 video ones of 1200 bytes a second.
     */
    static MediaStats getMediaStats(String userId) {
        synchronized (LOCK) {
            JSONArray reports = new JSONArray();
            try {
                if (null != engine && null != userId && (userId.equals(username) || peers.containsKey(userId))) {
                    if (audio) reports.put(report("outbound-rtp", "audio", userId + "-audio").put("muted", muted));
                    if (0 != cameraSource) reports.put(report("outbound-rtp", "video", userId + "-video"));
                    if (0 != screenSource) reports.put(report("outbound-rtp", "video", userId + "-screen"));
                }
                for (Stream stream : streams.values()) {
                    if (!stream.owner.equals(userId)) continue;
                    for (String track : stream.audioTracks)
                        reports.put(report("inbound-rtp", "audio", track).put("muted", isPeerMuted(userId)));
                    for (String track : stream.videoTracks) reports.put(report("inbound-rtp", "video", track));
                }
                Peer peer = peers.get(userId);
                if (null != peer) reports.put(new JSONObject().put("type", "transport").put("id", userId)
                        .put("dtlsState", peer.connected ? "connected" : "new"));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
            return reports.length() == 0 ? null : new MediaStats(userId, reports.toString());
        }
    }

    private static JSONObject report(String type, String kind, String track) throws org.json.JSONException {
        long now = SystemClock.uptimeMillis(), packets = (now - started) / ("audio".equals(kind) ? 20 : 33);
        String way = "outbound-rtp".equals(type) ? "Sent" : "Received";
        return new JSONObject().put("id", track).put("type", type).put("kind", kind).put("trackIdentifier", track)
                .put("timestamp", now).put("packets" + way, packets).put("bytes" + way, packets * ("audio".equals(kind) ? 160 : 1200));
    }

    /** Sets the network alarms the engine reports (null: its own), as its network probes would, until Release. */
    public static void alarms(Map<DvcAlarm, DvcSeverity> set) {
        synchronized (LOCK) {
            alarms = set;
        }
    }

    /** The alarms set, else both network alarms GREEN once a peer connection is connected, UNKNOWN before. */
    static HashMap<DvcAlarm, DvcSeverity> getAlarmsStatus() {
        synchronized (LOCK) {
            if (null == engine) return null;
            if (null != alarms) return new HashMap<>(alarms);
            boolean connected = false;
            for (Peer peer : peers.values()) connected |= peer.connected;
            HashMap<DvcAlarm, DvcSeverity> alarms = new HashMap<>();
            for (DvcAlarm alarm : DvcAlarm.values()) alarms.put(alarm, connected ? DvcSeverity.GREEN : DvcSeverity.UNKNOWN);
            return alarms;
        }
    }

    static long createClientDump() throws MediaEngineException {
        synchronized (LOCK) {
            engineOrThrow();
            return handle();
        }
    }

    // <-- video -->

    static long createVideoSource() {
        return handle();
    }

    static void startVideo(long source, boolean screen) {
        synchronized (LOCK) {
            if (screen) screenSource = source;
            else cameraSource = source;
        }
    }

    /** Whether the engine sends camera video (true) or a screen share (false) now. */
    public static boolean isSendingVideo(boolean camera) {
        synchronized (LOCK) {
            return 0 != (camera ? cameraSource : screenSource);
        }
    }

    static long createVideoSinkRenderer(VideoSink sink) {
        if (null == sink) return 0;
        long renderer = handle();
        synchronized (LOCK) {
            renderers.put(renderer, sink);
        }
        return renderer;
    }

    static void freeVideoSinkRenderer(long renderer) {
        synchronized (LOCK) {
            renderers.remove(renderer);
            attached.remove(renderer);
        }
    }

    /** Binds the remote stream of that owner and label to the renderer; an unknown stream binds nothing. */
    static void attach(String streamId, String trackId, long renderer, boolean attach) {
        synchronized (LOCK) {
            Stream stream = null;
            for (Stream candidate : streams.values())
                if (candidate.owner.equals(streamId) && trackId.equals(candidate.label())) stream = candidate;
            if (!renderers.containsKey(renderer) || null == stream) return;
            if (attach) attached.put(renderer, stream);
            else if (stream == attached.get(renderer)) attached.remove(renderer);
        }
    }

    /** The label of the remote stream rendered into that sink, or null. */
    public static String renderedLabel(VideoSink sink) {
        synchronized (LOCK) {
            for (Map.Entry<Long, Stream> entry : attached.entrySet())
                if (renderers.get(entry.getKey()) == sink) return entry.getValue().label();
            return null;
        }
    }

    // <-- remote streams as MediaStream reads them -->

    static String label(long ptr) {
        synchronized (LOCK) {
            Stream stream = streams.get(ptr);
            return null == stream ? null : stream.label();
        }
    }

    static long[] tracks(long ptr, boolean video) {
        synchronized (LOCK) {
            Stream stream = streams.get(ptr);
            List<String> ids = null == stream ? new ArrayList<>() : video ? stream.videoTracks : stream.audioTracks;
            long[] tracks = new long[ids.size()];
            for (int i = 0; i < tracks.length; i++) tracks[i] = ptr * 1000 + (video ? 500 : 0) + i + 1;
            return tracks;
        }
    }

    private static boolean knows(String participantId) {
        if (peers.containsKey(participantId)) return true;
        for (Stream stream : streams.values()) if (stream.owner.equals(participantId)) return true;
        return false;
    }

    // <-- peer connections -->

    static void managePeerConnection(String peerId, String action) throws DvcError, CreatePeerConnectionError {
        List<Runnable> calls = new ArrayList<>();
        synchronized (LOCK) {
            if (null == engine) throw new DvcError("MediaEngine native is not initialized");
            MediaEngine handler = engine;
            switch (action) {
                case "create":
                    if (!peers.containsKey(peerId)) peers.put(peerId, new Peer());
                    calls.add(() -> handler.onPeerConnectionStatusChanged(peerId, PeerConnection.PeerConnectionState.NEW));
                    break;
                case "update":
                    if (!peers.containsKey(peerId))
                        throw new CreatePeerConnectionError("No peer connection to update for " + peerId);
                    break;
                case "close":
                    Peer peer = peers.remove(peerId);
                    if (null == peer) break;
                    announce(handler, peer, new LinkedHashMap<>(), calls);
                    calls.add(() -> handler.onPeerConnectionStatusChanged(peerId, PeerConnection.PeerConnectionState.CLOSED));
                    break;
                default:
                    throw new DvcError("Unknown peer connection action: " + action);
            }
        }
        run(calls);
    }

    /** Null on success, else the error text. The streams that the description announces are reported at once. */
    static String setPeerDescription(String peerId, String type, String sdp) {
        List<Runnable> calls = new ArrayList<>();
        synchronized (LOCK) {
            Peer peer = peers.get(peerId);
            if (null == engine || null == peer) return "No peer connection for " + peerId;
            if (!"offer".equals(type) && !"answer".equals(type)) return "Unknown description type: " + type;
            if (null == sdp || !sdp.startsWith("v=0")) return "Invalid session description";
            Map<String, Stream> announced = new LinkedHashMap<>();
            peer.sections.clear();
            String[] section = null;
            for (String line : sdp.split("\r?\n")) {
                if (line.startsWith("m=")) {
                    String[] words = line.substring(2).split(" ", 4);
                    section = new String[]{words[0], String.valueOf(peer.sections.size()), "sendrecv",
                            words.length > 3 ? words[3] : "0", ""};
                    peer.sections.add(section);
                } else if (null == section) {
                    continue;
                } else if (line.startsWith("a=mid:")) {
                    section[1] = line.substring(6);
                } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                    section[2] = line.substring(2);
                } else if (line.equals("a=content:slides")) {
                    section[4] = "slides" + section[4];
                } else if (line.startsWith("a=msid:")) {
                    section[4] += "|" + line.substring(7);
                }
            }
            for (String[] media : peer.sections) {
                if (media[2].equals("recvonly") || media[2].equals("inactive")) continue;
                boolean screen = media[4].startsWith("slides");
                for (String msid : media[4].split("\\|")) {
                    String[] ids = msid.split(" ");
                    if (ids.length < 2) continue;
                    Stream stream = announced.computeIfAbsent(ids[0] + (screen ? "#screen" : ""), key -> new Stream(ids[0], screen));
                    ("video".equals(media[0]) ? stream.videoTracks : stream.audioTracks).add(ids[1]);
                }
            }
            peer.hasOffer |= "offer".equals(type);
            announce(engine, peer, announced, calls);
        }
        run(calls);
        return null;
    }

    /** Reports to the engine the streams added, updated and removed since the last description of that peer. */
    private static void announce(MediaEngine handler, Peer peer, Map<String, Stream> now, List<Runnable> calls) {
        for (Map.Entry<String, Stream> entry : now.entrySet()) {
            Stream before = peer.streams.get(entry.getKey());
            Stream stream = entry.getValue();
            if (null == before) {
                streams.put(stream.ptr, stream);
                if (stream.screen) calls.add(() -> handler.onScreenStreamAdded(stream.owner, stream.ptr));
                else calls.add(() -> handler.onStreamAdded(stream.owner, stream.ptr));
            } else {
                entry.setValue(before);
                if (before.audioTracks.equals(stream.audioTracks) && before.videoTracks.equals(stream.videoTracks)) continue;
                before.audioTracks.clear();
                before.audioTracks.addAll(stream.audioTracks);
                before.videoTracks.clear();
                before.videoTracks.addAll(stream.videoTracks);
                if (!before.screen) calls.add(() -> handler.onStreamUpdated(before.owner, before.ptr));
            }
        }
        for (Map.Entry<String, Stream> entry : peer.streams.entrySet()) {
            if (now.containsKey(entry.getKey())) continue;
            Stream gone = entry.getValue();
            if (gone.screen) calls.add(() -> handler.onScreenStreamRemoved(gone.owner, gone.ptr));
            else calls.add(() -> handler.onStreamRemoved(gone.owner, gone.ptr));
            calls.add(() -> {
                synchronized (LOCK) {
                    streams.remove(gone.ptr);
                    attached.values().remove(gone);
                }
            });
        }
        peer.streams = now;
    }

    static boolean setPeerCandidate(String peerId, String candidate) {
        synchronized (LOCK) {
            return peers.containsKey(peerId) && null != candidate && candidate.contains("candidate");
        }
    }

    static boolean checkMasterStream() {
        synchronized (LOCK) {
            for (Peer peer : peers.values()) if (peer.hasOffer) return true;
            return false;
        }
    }

    /**
     * Answers the remote offer of that peer: onSessionCreated(peer, sdp, "answer"), one host ICE candidate, the end of
     * the gathering, and the connection state CONNECTED.
     */
    static void createAnswer(String peerId) throws MediaEngineException {
        List<Runnable> calls = new ArrayList<>();
        synchronized (LOCK) {
            MediaEngine handler = engineOrThrow();
            Peer peer = peers.get(peerId);
            if (null == peer || !peer.hasOffer) throw new MediaEngineException("No remote offer to answer for peer " + peerId);
            StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(handle()).append(" 2 IN IP4 localhost\r\ns=-\r\nt=0 0\r\n");
            for (String[] media : peer.sections) {
                boolean remoteSends = media[2].equals("sendrecv") || media[2].equals("sendonly");
                boolean remoteReceives = media[2].equals("sendrecv") || media[2].equals("recvonly");
                boolean screen = media[4].startsWith("slides");
                boolean local = "audio".equals(media[0]) ? audio : 0 != (screen ? screenSource : cameraSource);
                boolean sends = remoteReceives && local;
                sdp.append("m=").append(media[0]).append(" 9 UDP/TLS/RTP/SAVPF ").append(media[3]).append("\r\n")
                        .append("a=mid:").append(media[1]).append("\r\n")
                        .append(sends ? remoteSends ? "a=sendrecv" : "a=sendonly" : remoteSends ? "a=recvonly" : "a=inactive").append("\r\n");
                if (sends) sdp.append("a=msid:").append(username).append(' ').append(username).append('-')
                        .append(screen ? "screen" : media[0]).append("\r\n");
            }
            String mid = peer.sections.isEmpty() ? "0" : peer.sections.get(0)[1];
            SdpCandidate candidate = new SdpCandidate(mid, 0, "candidate:1 1 udp 2122260223 host-" + peerId.hashCode() + ".local 9 typ host");
            boolean connecting = !peer.connected;
            peer.connected = true;
            calls.add(() -> handler.onSessionCreated(peerId, sdp.toString(), "answer"));
            calls.add(() -> handler.onIceCandidateDiscovered(peerId, new SdpCandidate[]{candidate}));
            calls.add(() -> handler.onIceGatheringComplete(peerId));
            if (connecting) calls.add(() -> handler.onPeerConnectionStatusChanged(peerId, PeerConnection.PeerConnectionState.CONNECTED));
        }
        run(calls);
    }

    // <-- crypto -->

    static boolean setCryptoDelegate(AbstractNativeMediaCryptoCallback callback) {
        synchronized (LOCK) {
            crypto = callback;
            return null != engine;
        }
    }

    /** The native memory at that address, as a buffer of that length, or null for an unknown address. */
    public static ByteBuffer pointerToByteBuffer(long address, int length) {
        ByteBuffer buffer = memory.get(address);
        if (null == buffer) return null;
        buffer = buffer.duplicate();
        buffer.clear();
        buffer.limit(Math.min(length, buffer.capacity()));
        return buffer.slice();
    }

    /**
     * Passes one media frame through the crypto delegate, as the engine does for each frame it sends (encrypt) or
     * receives (decrypt): the frame is put in native memory and the long-address form of the delegate is called.
     * Returns the bytes the delegate wrote, the frame itself without a delegate, or null when the delegate fails.
     */
    public static byte[] passFrame(boolean encrypt, int participantId, int ssc, byte[] frame) {
        AbstractNativeMediaCryptoCallback callback;
        synchronized (LOCK) {
            callback = crypto;
        }
        if (null == callback) return frame;
        long in = handle(), out = handle();
        memory.put(in, ByteBuffer.allocateDirect(frame.length).put(frame));
        memory.put(out, ByteBuffer.allocateDirect(frame.length + 64));
        try {
            int written = encrypt ? callback.encrypt(participantId, ssc, in, frame.length, out, frame.length + 64)
                    : callback.decrypt(participantId, ssc, in, frame.length, out, frame.length + 64);
            if (written < 0 || written > frame.length + 64) return null;
            byte[] result = new byte[written];
            ByteBuffer output = memory.get(out).duplicate();
            output.clear();
            output.get(result);
            return result;
        } finally {
            memory.remove(in);
            memory.remove(out);
        }
    }
}
