/*
 * Drives MediaSDK end to end against HostMediaEngine, whose static helpers (renderedLabel,
 * isSendingVideo, talk, passFrame, deviceManager) let the tests look into or drive the engine.
 * start builds an initialized environment and SDK, and answerPromise sends OFFER from a peer with
 * one ICE candidate, returning the SDP answer. The listener from listener() turns each callback
 * into a short string in events and keeps added streams in streams, so the tests assert on what
 * the SDK reported. The @After stop releases the SDK after any test that created one.
 */
package com.calvofen.sdk.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.calvofen.SdkTestBase.await;
import static com.calvofen.SdkTestBase.awaitError;
import static com.calvofen.SdkTestBase.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

import com.calvofen.android.media.HostMediaEngine;
import com.calvofen.android.media.MediaEngine;
import com.calvofen.android.media.MediaEngineEnvironment;
import com.calvofen.android.media.MediaStream;
import com.calvofen.android.media.SdpCandidate;
import com.calvofen.android.media.crypto.AbstractMediaCryptoCallback;
import com.calvofen.android.media.errors.CreateAnswerError;
import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.android.media.errors.RemoteDescriptionError;
import com.calvofen.android.media.stream.MediaStreamType;
import com.calvofen.android.media.utils.DvcAlarm;
import com.calvofen.android.media.utils.DvcSeverity;
import com.calvofen.android.media.utils.PeerConnectionState;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.media.camera.CameraCapturerProvider;
import com.calvofen.sdk.media.peer.SdpDescription;
import com.calvofen.sdk.media.peer.SdpMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.PeerConnection;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.VideoSink;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MediaSDKTest {
    /**
     * A three-section offer: audio mid 0 and video mid 1 from stream alice, both sendrecv, and a
     * sendonly slides video mid 2 from stream bob. Tests build variants with replace, for example
     * swapping alice for carol or dropping alice's video msid line.
     */
    private static final String OFFER = "v=0\r\no=- 1 2 IN IP4 localhost\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\na=msid:alice alice-audio\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=sendrecv\r\na=msid:alice alice-video\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:2\r\na=sendonly\r\na=content:slides\r\na=msid:bob bob-screen\r\n";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists let listener callbacks add entries while the test thread, possibly
     * polling in waitUntil, reads them.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<MediaStream> streams = new CopyOnWriteArrayList<>();
    private final CameraCapturerProvider cameras = new CameraCapturerProvider(context);
    private MediaSDK media;

    @After
    public void stop() throws Throwable {
        // await fails the test if the stop rejects.
        if (null != media) await(media.stop());
    }

    @Test
    public void answersTheOfferOfEachPeer() throws Throwable {
        start(null);
        SdpMessage answer = answer("me", OFFER);
        assertEquals("answer", answer.getDescription().type);
        assertTrue(answer.getDescription().sdp.startsWith("v=0"));
        // The slides section was sendonly in the offer, so the answer receives only on mid 2.
        assertTrue(answer.getDescription().sdp.contains("a=mid:2\r\na=recvonly"));
        // the engine gathers its candidate and connects after it answered
        waitUntil("the connection", () -> events.contains("status me CONNECTED"));
        // This entry comes from onIceCandidateDiscovered for peer me.
        assertTrue(events.contains("candidate me"));

        // A second peer, whose offer renames alice to carol, is answered on its own and reports
        // carol's stream with 1 audio and 1 video track.
        assertEquals("answer", answer("other", OFFER.replace("alice", "carol")).getDescription().type);
        assertTrue(events.contains("added carol carol-video 1/1"));
    }

    @Test
    public void aFailedAnswerLeavesThePeerFreeToBeAnsweredAgain() throws Throwable {
        start(null);
        // an answer for a peer the engine holds no offer of fails after the wait for it was registered
        assertTrue(awaitError(media.createAnswerForPeer("me", PeerConnectionState.CREATE, 0,
                new SdpDescription("answer", OFFER), Collections.emptyList(), false)) instanceof CreateAnswerError);
        // After the CreateAnswerError above, the same peer me can still be answered normally.
        assertEquals("answer", answer("me", OFFER).getDescription().type);
    }

    @Test
    public void sendsAndMutesAudio() throws Throwable {
        start(null);
        // Before startAudio there is no local audio track, so the answer only receives on mid 0.
        assertTrue(answer("me", OFFER).getDescription().sdp.contains("a=mid:0\r\na=recvonly"));
        assertTrue(media.startAudio());
        // An UPDATE renegotiation after startAudio makes mid 0 sendrecv and carries the local
        // stream "user" with track user-audio, matching the "user" passed to init.
        assertTrue(answer("me", PeerConnectionState.UPDATE, OFFER).getDescription().sdp
                .contains("a=mid:0\r\na=sendrecv\r\na=msid:user user-audio"));

        media.mute();
        assertTrue(media.isMuted());
        media.unMute();
        assertFalse(media.isMuted());
        // Muting a remote participant returns true for alice, who has a stream, and false for
        // nobody, who has none.
        assertTrue(media.mute("alice"));
        assertTrue(media.isMuted("alice"));
        assertFalse(media.mute("nobody"));
        assertTrue(media.muteOutput(true));
        assertTrue(media.isOutputMuted());
        assertTrue(media.stopAudio());
    }

    @Test
    public void reportsTheStreamsOfAnOfferAndTheirRemoval() throws Throwable {
        start(null);
        answer("me", OFFER);
        // The offer yields alice's stream first in streams and bob's slides stream second, the
        // latter through onScreenStreamAdded with type ScreenShare.
        assertTrue(events.contains("added alice alice-video 1/1"));
        assertTrue(events.contains("screen added bob"));
        assertEquals(MediaStreamType.ScreenShare, streams.get(1).getType());
        assertEquals("bob-screen", streams.get(1).label());

        // Removing the video msid line leaves alice with audio only; this is reported as an update
        // with 1 audio and 0 video tracks, not as a new stream.
        answer("me", PeerConnectionState.UPDATE, OFFER.replace("a=msid:alice alice-video\r\n", ""));
        assertTrue(events.contains("updated alice alice-audio 1/0"));

        // The checks follow without waitUntil, so the removal of both streams and the CLOSED
        // status must be reported before managePeerConnection returns.
        media.managePeerConnection("me", PeerConnectionState.CLOSE, false);
        assertTrue(events.contains("removed alice"));
        assertTrue(events.contains("screen removed bob"));
        assertTrue(events.contains("status me CLOSED"));
    }

    @Test
    public void attachesAStreamToASink() throws Throwable {
        start(null);
        answer("me", OFFER);
        // An empty sink is enough here: renderedLabel reads back which stream label the engine
        // renders into it.
        VideoSink sink = new VideoSink() {
        };
        assertTrue(media.attachMediaStream(sink, streams.get(0)));
        assertEquals("alice-video", HostMediaEngine.renderedLabel(sink));
        media.unattachMediaStream(sink, streams.get(0));
        assertNull(HostMediaEngine.renderedLabel(sink));
        // A MediaStream built by the test, not one the engine reported, cannot be attached.
        assertFalse(media.attachMediaStream(sink, new MediaStream("alice", 0)));
    }

    @Test
    public void startsCameraAndScreenShare() throws Throwable {
        start(null);
        answer("me", OFFER);
        // startVideo starts the camera once; a second call while it runs returns false.
        assertTrue(media.startVideo());
        assertTrue(HostMediaEngine.isSendingVideo(true));
        assertFalse(media.startVideo());
        assertTrue(answer("me", PeerConnectionState.UPDATE, OFFER).getDescription().sdp
                .contains("a=mid:1\r\na=sendrecv\r\na=msid:user user-video"));

        AtomicReference<String> switched = new AtomicReference<>();
        // switched is read right after the call, so the handler must run before switchCamera
        // returns; with the camera running, the switch ends on the back camera.
        cameras.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                switched.set(isFrontCamera ? "front" : "back");
            }

            @Override
            public void onCameraSwitchError(String errorDescription) {
                switched.set(errorDescription);
            }
        });
        assertEquals("back", switched.get());
        assertTrue(media.stopVideo());
        assertFalse(HostMediaEngine.isSendingVideo(true));
        // After stopVideo there is no capturer, so the switch fails and the handler gets the error
        // text.
        cameras.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                switched.set("done");
            }

            @Override
            public void onCameraSwitchError(String errorDescription) {
                switched.set(errorDescription);
            }
        });
        assertEquals("No known capturer", switched.get());

        AtomicReference<Boolean> projectionStopped = new AtomicReference<>(false);
        // The projection callback records that stopping the capturer ended the projection.
        ScreenCapturerAndroid screen = new ScreenCapturerAndroid(new Intent(), new MediaProjection.Callback() {
            @Override
            public void onStop() {
                projectionStopped.set(true);
            }
        });
        // Screen capture at 1280x720 and 15 fps sends non-camera video. Starting it again while it
        // runs is refused, and so is a second stop.
        assertTrue(media.startScreenCapturer(screen, 1280, 720, 15));
        assertTrue(HostMediaEngine.isSendingVideo(false));
        assertFalse(media.startScreenCapturer(screen, 1280, 720, 15));
        assertTrue(media.stopScreenCapturer());
        assertTrue(projectionStopped.get());
        assertFalse(HostMediaEngine.isSendingVideo(false));
        assertFalse(media.stopScreenCapturer());
        // each start made a texture helper with its own thread, which its stop ends
        waitUntil("no capturer thread", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> "VideoCapturerThread".equals(thread.getName()) && thread.isAlive()));
    }

    @Test
    public void initWithVideoStartsTheCamera() throws Throwable {
        // The environment is not initialized by this test, unlike in start; with both first flags
        // of init true, the camera is already sending when init resolves.
        media = new MediaSDK(environment(), context, cameras, listener(), false);
        assertTrue(await(media.init("user", true, true, false, null)));
        assertTrue(HostMediaEngine.isSendingVideo(true));
    }

    @Test
    public void givesLevelsStatsAlarmsAndADump() throws Throwable {
        start(null);
        // Before any peer is answered the network alarm is UNKNOWN; after answering and starting
        // audio it reads GREEN.
        assertEquals(DvcSeverity.UNKNOWN, media.getAlarmsStatus().get(DvcAlarm.NETWORK_UP));
        answer("me", OFFER);
        media.startAudio();
        // talk sets a speaking level in the engine: 0.5 for alice, and with null, 0.25, which
        // fetchTalkingLevel returns as the local level.
        HostMediaEngine.talk("alice", 0.5);
        HostMediaEngine.talk(null, 0.25);

        // fetchTalkingLevels fills the given map with the remote levels; after muting alice and
        // the local side, both read 0.
        ConcurrentHashMap<String, Float> levels = new ConcurrentHashMap<>();
        assertTrue(await(media.fetchTalkingLevels(levels)));
        assertEquals(0.5f, levels.get("alice"), 0);
        assertEquals(0.25, await(media.fetchTalkingLevel()), 0);
        media.mute("alice");
        media.mute();
        await(media.fetchTalkingLevels(levels));
        assertEquals(0f, levels.get("alice"), 0);
        assertEquals(0, await(media.fetchTalkingLevel()), 0);

        // Stats for a known participant start with an inbound-rtp entry, an unknown one gives
        // null, and telemetry for the local user holds one entry.
        assertEquals("inbound-rtp", media.getMediaStats("alice").toJson().getJSONObject(0).getString("type"));
        assertEquals(1, media.getTelemetryMetrics("user").toJson().length());
        assertNull(media.getMediaStats("nobody"));
        assertEquals(DvcSeverity.GREEN, media.getAlarmsStatus().get(DvcAlarm.NETWORK_UP));
        assertNotNull(await(media.createDvcClientDump()));
    }

    @Test
    public void passesFramesThroughTheCryptoCallback() throws Throwable {
        // With key 0x5a each byte is XORed: 1, 2, 3 become 0x5b, 0x58, 0x59. Decrypt is the same
        // XOR, so passing those bytes back restores the frame.
        start(new Xor((byte) 0x5a));
        byte[] frame = {1, 2, 3};
        byte[] sent = HostMediaEngine.passFrame(true, 7, 1, frame);
        assertArrayEquals(new byte[]{0x5b, 0x58, 0x59}, sent);
        assertArrayEquals(frame, HostMediaEngine.passFrame(false, 7, 1, sent));

        // The new delegate replaces the first: with key 1, bytes 1, 2, 3 become 0, 3, 2.
        assertTrue(media.setCryptoDelegate(new Xor((byte) 1)));
        assertArrayEquals(new byte[]{0, 3, 2}, HostMediaEngine.passFrame(true, 7, 1, frame));
    }

    @Test
    public void refusesCallsBeforeInitAndAfterStop() throws Throwable {
        // Without init, boolean calls return false, mute throws, and calls that return a promise
        // reject.
        media = new MediaSDK(environment(), context, cameras, listener(), false);
        assertFalse(media.isInitialized());
        assertFalse(media.startAudio());
        assertFalse(media.attachMediaStream(new VideoSink() {
        }, new MediaStream("alice", 0)));
        assertThrows(MediaEngineException.class, () -> media.mute());
        assertTrue(awaitError(answerPromise("me", PeerConnectionState.CREATE, OFFER)) instanceof CreateAnswerError);
        assertTrue(awaitError(media.fetchTalkingLevels(new ConcurrentHashMap<>())) instanceof IllegalStateException);

        assertTrue(await(media.init("user", false, false, false, null)));
        // An unparsable offer rejects with RemoteDescriptionError, and the same peer can still be
        // answered afterwards.
        assertTrue(awaitError(answerPromise("me", PeerConnectionState.CREATE, "not an sdp")) instanceof RemoteDescriptionError);
        assertEquals("answer", answer("me", OFFER).getDescription().type);

        // stop resolves true even on a second call. After it, calls are refused again and the
        // listener has been told of the shutdown.
        assertTrue(await(media.stop()));
        assertTrue(media.isReleased());
        assertFalse(media.isInitialized());
        assertTrue(await(media.stop()));
        assertFalse(media.startVideo());
        assertThrows(MediaEngineException.class, () -> media.setDNRMode(true));
        assertTrue(awaitError(media.fetchTalkingLevel()) instanceof IllegalStateException);
        assertTrue(events.contains("shutdown"));
    }

    private MediaEngineEnvironment environment() throws MediaEngineException {
        // as an app that declares the permissions of the audio device library
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        // start initializes this environment itself; the tests that build MediaSDK from it
        // directly do not.
        return new MediaEngineEnvironment(context, false, false);
    }

    private void start(AbstractMediaCryptoCallback crypto) throws Throwable {
        MediaEngineEnvironment environment = environment();
        assertTrue(await(environment.initialize()));
        // Once the environment is initialized, the engine exposes its device manager.
        assertNotNull(HostMediaEngine.deviceManager());
        media = new MediaSDK(environment, context, cameras, listener(), false);
        assertTrue(await(media.init("user", false, false, false, crypto)));
        assertTrue(media.isInitialized());
    }

    private SdpMessage answer(String peer, String offer) throws Throwable {
        return answer(peer, PeerConnectionState.CREATE, offer);
    }

    private SdpMessage answer(String peer, PeerConnectionState state, String offer) throws Throwable {
        return await(answerPromise(peer, state, offer));
    }

    private Promise<SdpMessage> answerPromise(String peer, PeerConnectionState state, String offer) {
        // Each offer comes with one host candidate for mid "0", index 0; CREATE is passed for a
        // first offer and UPDATE for a renegotiation with the same peer.
        return media.createAnswerForPeer(peer, state, 0, new SdpDescription("offer", offer),
                Collections.singletonList(new SdpCandidate("0", 0, "candidate:1 1 udp 1 host-1.local 9 typ host")), false);
    }

    private MediaEngine.StreamListener listener() {
        // Each callback adds a one-line record. onDvcError and onPeerConnectionError are left
        // empty, so errors reported there never show in events.
        return new MediaEngine.StreamListener() {
            @Override
            public void onIceCandidateDiscovered(String peerId, SdpCandidate[] candids) {
                events.add("candidate " + peerId);
            }

            @Override
            public void onStreamAdded(String peerId, MediaStream stream) {
                streams.add(stream);
                // The record is "added", the peer, the label, then the audio/video track counts,
                // for example "added alice alice-video 1/1".
                events.add("added " + peerId + " " + stream.label() + " " + stream.audioTracks().size() + "/" + stream.videoTracks().size());
            }

            @Override
            public void onStreamRemoved(String peerId) {
                events.add("removed " + peerId);
            }

            @Override
            public void onStreamUpdated(String peerId, MediaStream stream) {
                events.add("updated " + peerId + " " + stream.label() + " " + stream.audioTracks().size() + "/" + stream.videoTracks().size());
            }

            @Override
            public void onShutdown() {
                events.add("shutdown");
            }

            @Override
            public void onScreenStreamAdded(String peerId, MediaStream stream) {
                streams.add(stream);
                events.add("screen added " + peerId);
            }

            @Override
            public void onScreenStreamRemoved(String peerId) {
                events.add("screen removed " + peerId);
            }

            @Override
            public void onDvcError(String peerId, String error) {
            }

            @Override
            public void onPeerConnectionError(String peerId, Throwable e) {
            }

            @Override
            public void onPeerConnectionStatusChanged(String peerId, PeerConnection.PeerConnectionState status) {
                events.add("status " + peerId + " " + status);
            }
        };
    }

    private interface Call {
        void run() throws Throwable;
    }

    /**
     * Fails unless the call throws an instance of expected. For a wrong type the failure message
     * is the exception text, and a normal return reaches fail.
     */
    private static void assertThrows(Class<? extends Throwable> expected, Call call) {
        try {
            call.run();
        } catch (Throwable e) {
            assertTrue(e.toString(), expected.isInstance(e));
            return;
        }
        fail(expected.getSimpleName() + " expected");
    }

    /**
     * encrypt XORs each of the inputLength bytes with key, writing output by absolute index so
     * neither buffer's position moves, and returns inputLength as the output size. XOR applied
     * twice restores the input, so decrypt reuses encrypt.
     */
    private static class Xor extends AbstractMediaCryptoCallback {
        private final byte key;

        Xor(byte key) {
            this.key = key;
        }

        @Override
        public int encrypt(int participantId, int ssc, ByteBuffer input, int inputLength, ByteBuffer output, int outputLength) {
            for (int i = 0; i < inputLength; i++) output.put(i, (byte) (input.get(i) ^ key));
            return inputLength;
        }

        @Override
        public int decrypt(int participantId, int ssc, ByteBuffer input, int inputLength, ByteBuffer output, int outputLength) {
            return encrypt(participantId, ssc, input, inputLength, output, outputLength);
        }
    }
}
