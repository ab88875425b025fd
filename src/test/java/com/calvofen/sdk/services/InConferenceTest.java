/*
 * Tests what the conference service and its companions do once joined, against the local server
 * with the in-conference routes: remotes coming and going, local and remote media start and stop,
 * video forwarding, speakers and audio levels, invitations, conference end resetting the audio
 * device, encoder failure and rendering. The join helper creates and joins a fresh conference,
 * optionally with a remote already on air, then clears recorded events. Remote actions are pushed
 * through InConferenceRoutes, and first() waits for the earliest event of a type. tearDown clears
 * injected failures, restores the default video adapter and leaves.
 */
package com.calvofen.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import com.calvofen.CalvofenSDK;
import com.calvofen.SdkTestBase;
import com.calvofen.android.media.HostMediaEngine;
import com.calvofen.android.media.MediaEngine;
import com.calvofen.android.media.MediaStream;
import com.calvofen.audio2.devices.MediaDevice;
import com.calvofen.audio2.devices.description.DeviceType;
import com.calvofen.host.server.ConferenceRoutes;
import com.calvofen.host.server.InConferenceRoutes;
import com.calvofen.sdk.events.promises.InDolbyVoiceConferenceListenerException;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.events.sdk.CameraSwitchSuccessEvent;
import com.calvofen.sdk.events.v2.AudioStateEvent;
import com.calvofen.sdk.events.v2.ParticipantAddedEvent;
import com.calvofen.sdk.events.v2.ParticipantUpdatedEvent;
import com.calvofen.sdk.events.v2.StreamAddedEvent;
import com.calvofen.sdk.events.v2.StreamRemovedEvent;
import com.calvofen.sdk.events.v2.StreamUpdatedEvent;
import com.calvofen.sdk.events.v2.VideoStateEvent;
import com.calvofen.sdk.events.v3.ActiveSpeakerChangeEvent;
import com.calvofen.sdk.events.v3.UnrecoverableHardwareVideoEncoderEvent;
import com.calvofen.sdk.exceptions.ErrorMessages;
import com.calvofen.sdk.json.ConferenceDestroyedPush;
import com.calvofen.sdk.json.ConferenceEnded;
import com.calvofen.sdk.json.InvitationReceivedEvent;
import com.calvofen.sdk.media.constraints.Constraints;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.VideoForwardingStrategy;
import com.calvofen.sdk.services.builders.ConferenceCreateOptions;
import com.calvofen.sdk.services.builders.ConferenceJoinOptions;
import com.calvofen.sdk.services.builders.VideoForwardingOptions;
import com.calvofen.sdk.services.conference.ConferenceWarnVideoIssue;
import com.calvofen.sdk.services.conference.information.ConferenceParticipantType;
import com.calvofen.sdk.services.media.DefaultVideoAdapter;
import com.calvofen.sdk.services.media.MediaState;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.webrtc.MediaCodecVideoHelperFactory;
import org.webrtc.VideoSink;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class InConferenceTest extends SdkTestBase {

    /**
     * Key into server.failures for the media start route, written as method plus path template; a
     * status put under it makes that call fail until it is cleared.
     */
    private static final String START = "POST /v1/conferences/{conferenceId}/participants/{participantId}/media/start";
    private final Events events = new Events();
    /**
     * A fresh remote id for each test instance, so no remote from an earlier test can match it.
     */
    private final String remote = "remote-" + UUID.randomUUID();

    private static ConferenceService conference() {
        return CalvofenSDK.conference();
    }

    private static String me() {
        return CalvofenSDK.session().getParticipantId();
    }

    @Before
    public void setUp() {
        InConferenceRoutes.install(server);
        openSession();
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
        // A failure left in place would make the media start of the next test fail as well.
        server.failures.clear();
        // Undoes the recording adapter set by mediaDeviceRendersAndTunesTheMediaOfTheConference.
        CalvofenSDK.mediaDevice().setVideoAdapter(new DefaultVideoAdapter());
        // Only a live conference is left, since leave outside one rejects.
        if (conference().isLive()) await(conference().leave());
    }

    /** Creates a conference (with these params), puts the remote on air when asked, and joins it. */
    private Conference join(boolean remoteFirst, Constraints constraints, Object... params) {
        ConferenceCreateOptions.Builder create = new ConferenceCreateOptions.Builder().setConferenceAlias("in-" + UUID.randomUUID());
        // params come as name, value pairs: for ("dolbyVoice", true), i takes only 0; an odd count
        // reads past the end and throws ArrayIndexOutOfBoundsException, and a name that is not a
        // String fails the cast.
        for (int i = 0; i < params.length; i += 2) create.addParam((String) params[i], params[i + 1]);
        Conference created = await(conference().create(create.build()));
        // With remoteFirst the remote is on air before the join, so the conference holds it from
        // the join on.
        if (remoteFirst) ConferenceRoutes.addRemote(created.getId(), remote);
        ConferenceJoinOptions.Builder join = new ConferenceJoinOptions.Builder(created);
        // null keeps whatever constraints the builder has by default.
        if (null != constraints) join.setConstraints(constraints);
        Conference joined = await(conference().join(join.build()));
        // Cleared as soon as the join settles, so later assertions see what follows it.
        events.all.clear();
        return joined;
    }

    private <T> T first(Class<T> klass) {
        // Uses the simple class name as the wait label, then returns the earliest event of that
        // type once at least one has been recorded.
        waitUntil(klass.getSimpleName(), () -> !events.of(klass).isEmpty());
        return events.of(klass).get(0);
    }

    /**
     * Audio states in arrival order, for exact sequence checks.
     */
    private List<MediaState> audioStates() {
        List<MediaState> states = new ArrayList<>();
        for (AudioStateEvent event : events.of(AudioStateEvent.class)) states.add(event.mediaState);
        return states;
    }

    @Test
    public void otherParticipantsJoinWithTheirStreamsThenLeave() {
        Conference joined = join(false, null);
        String second = "remote-" + UUID.randomUUID();
        // Both remotes join after the local participant and in this order, so the first added
        // participant is the first remote.
        InConferenceRoutes.joinRemote(joined.getId(), remote);
        InConferenceRoutes.joinRemote(joined.getId(), second);

        Participant other = first(ParticipantAddedEvent.class).participant;
        assertEquals(remote, other.getId());
        assertSame(other, first(StreamAddedEvent.class).participant);
        // each sends its audio, so each stream has it
        for (String id : List.of(remote, second)) {
            // The null check is needed because the participant may not have been added yet when
            // the condition is first evaluated.
            waitUntil(id + "'s audio", () -> null != conference().findParticipantById(id)
                    && 1 == conference().findParticipantById(id).streams().get(0).audioTracks().size());
        }
        assertTrue(conference().getParticipants().contains(other));
        assertTrue(conference().getParticipants().contains(conference().findParticipantById(me())));
        assertTrue(other.isLocallyActive());

        // Leaving gives a participant update, not a removal: the same object stays, inactive and
        // without streams, while its stream is removed.
        InConferenceRoutes.leaveRemote(joined.getId(), remote);
        assertSame(other, first(ParticipantUpdatedEvent.class).participant);
        assertSame(other, first(StreamRemovedEvent.class).participant);
        assertFalse(other.isLocallyActive());
        assertTrue(other.streams().isEmpty());
    }

    @Test
    public void startsTheLocalAudioThenTheAudioOfAParticipant() {
        Conference joined = join(true, new Constraints(false, false));
        // The local start goes STARTING then STARTED and is reported to the server, which records
        // entries of the form "conference participant action" in InConferenceRoutes.media.
        assertTrue(await(conference().startAudio()));
        assertEquals(List.of(MediaState.STARTING, MediaState.STARTED), audioStates());
        assertTrue(InConferenceRoutes.media.contains(joined.getId() + " " + me() + " start"));
        Participant other = conference().findParticipantById(remote);
        // Starting a remote's audio is also reported to the server, under the remote id, and gives
        // its stream one audio track.
        assertTrue(await(conference().startAudio(other)));
        assertTrue(InConferenceRoutes.media.contains(joined.getId() + " " + remote + " start"));
        assertEquals(1, other.streams().get(0).audioTracks().size());
        // only from STOPPED
        assertTrue(awaitError(conference().startAudio()) instanceof IllegalStateException);
    }

    @Test
    public void aFailedAudioStartGoesBackToStopped() {
        join(false, new Constraints(false, false));
        // A 500 on the start route rejects startAudio and takes the state back to STOPPED instead
        // of leaving it at STARTING, so the start after the failure is cleared succeeds.
        server.failures.put(START, 500);
        assertNotNull(awaitError(conference().startAudio()));
        assertEquals(List.of(MediaState.STARTING, MediaState.STOPPED), audioStates());
        server.failures.clear();
        assertTrue(await(conference().startAudio()));
    }

    @Test
    public void aListenerOfADolbyVoiceConferenceStartsNoAudio() {
        ConferenceCreateOptions.Builder create = new ConferenceCreateOptions.Builder().setConferenceAlias("dv-" + UUID.randomUUID())
                .addParam("dolbyVoice", true);
        Conference created = await(conference().create(create.build()));
        ConferenceRoutes.addRemote(created.getId(), remote);
        Conference joined = await(conference().join(new ConferenceJoinOptions.Builder(created)
                .setConferenceParticipantType(ConferenceParticipantType.LISTENER).build()));
        assertTrue(joined.isDolbyVoice());

        // For a listener the local start resolves false instead of rejecting, while starting a
        // remote's audio rejects with InDolbyVoiceConferenceListenerException.
        assertFalse(await(conference().startAudio()));
        assertTrue(awaitError(conference().startAudio(conference().findParticipantById(remote)))
                instanceof InDolbyVoiceConferenceListenerException);
    }

    @Test
    public void stopsTheLocalVideo() {
        Conference joined = join(false, new Constraints(true, true));
        // Joined with these constraints, the engine reports video being sent before the stop.
        assertTrue(HostMediaEngine.isSendingVideo(true));
        // stopVideo posts STOPPED, stops the engine sending and reports a stop to the server.
        assertTrue(await(conference().stopVideo()));
        assertEquals(MediaState.STOPPED, first(VideoStateEvent.class).mediaState);
        assertFalse(HostMediaEngine.isSendingVideo(true));
        assertTrue(InConferenceRoutes.media.contains(joined.getId() + " " + me() + " stop"));
    }

    @Test
    public void outsideAConferenceTheInConferenceCallsReject() {
        join(false, null);
        await(conference().leave());
        // After the leave, each in-conference call rejects with NotInConferenceException.
        assertTrue(awaitError(conference().startAudio()) instanceof NotInConferenceException);
        assertTrue(awaitError(conference().stopVideo()) instanceof NotInConferenceException);
        assertTrue(awaitError(conference().videoForwarding(new VideoForwardingOptions.Builder().build()))
                instanceof NotInConferenceException);
    }

    @Test
    public void forwardedVideosAreAddedAndRemoved() {
        Conference joined = join(false, null);
        InConferenceRoutes.joinRemote(joined.getId(), remote);
        MediaStream stream = first(StreamAddedEvent.class).mediaStream;
        // A newly added remote stream carries no video until video is forwarded to it.
        assertTrue(stream.videoTracks().isEmpty());

        assertTrue(await(conference().videoForwarding(new VideoForwardingOptions.Builder()
                .setParticipants(List.of(remote)).build())));
        // The server keeps each forwarding request body in order; the latest one names the remote.
        assertEquals(remote, InConferenceRoutes.forwarding.get(InConferenceRoutes.forwarding.size() - 1)
                .path("participants").get(0).asText());
        waitUntil("the forwarded video", () -> 1 == stream.videoTracks().size());
        assertTrue(conference().isVideoPossiblyEnabled(remote));

        // no longer forwarded, the stream keeps only its audio
        events.all.clear();
        // Forwarding at most 0 streams updates the existing stream instead of removing it: the
        // video goes, the audio stays, and the conference information keeps 0 as the maximum.
        assertTrue(await(conference().videoForwarding(new VideoForwardingOptions.Builder().setMaxVideoForwarding(0).build())));
        assertSame(stream, first(StreamUpdatedEvent.class).mediaStream);
        assertTrue(stream.videoTracks().isEmpty());
        assertEquals(1, stream.audioTracks().size());
        assertTrue(events.of(StreamRemovedEvent.class).isEmpty());
        assertFalse(conference().isVideoPossiblyEnabled(remote));
        assertEquals(0, conference().getConferenceInformation(joined.getId()).getVideoForwarding().getMaxVideoForwarding());

        // forwarded again, the video comes back
        events.all.clear();
        // Raised back to 1, the same stream gets its video track again.
        assertTrue(await(conference().videoForwarding(new VideoForwardingOptions.Builder().setMaxVideoForwarding(1).build())));
        assertSame(stream, first(StreamUpdatedEvent.class).mediaStream);
        assertEquals(1, stream.videoTracks().size());
    }

    @Test
    public void invalidVideoForwardingOptionsRejectWithTheMessagesOfTheCode() {
        join(false, null);
        // Counts the forwarding requests before the invalid calls; an unchanged count afterwards
        // shows both were rejected before anything was sent.
        int sent = InConferenceRoutes.forwarding.size();
        assertEquals(ErrorMessages.videoForwardingMaxStreamsError(5), awaitError(conference().videoForwarding(
                new VideoForwardingOptions.Builder().setMaxVideoForwarding(5).build())).getMessage());
        assertEquals(ErrorMessages.videoForwardingStrategyError(), awaitError(conference().videoForwarding(
                new VideoForwardingOptions.Builder().setVideoForwardingStrategy(VideoForwardingStrategy.CLOSEST_USER).build())).getMessage());
        assertEquals(sent, InConferenceRoutes.forwarding.size());
    }

    @Test
    public void activeSpeakersAndAudioLevelsReachTheApp() {
        Conference joined = join(true, null);
        Participant other = conference().findParticipantById(remote);
        // The server reports two active speakers, the remote and an id no participant has; the
        // change event splits them into known participants and unknown ids.
        InConferenceRoutes.speakers(joined.getId(), List.of(remote, "unknown"));

        ActiveSpeakerChangeEvent change = first(ActiveSpeakerChangeEvent.class);
        assertEquals(List.of(other), change.activeParticipants);
        assertEquals(List.of("unknown"), change.unknownActiveSpeakers);
        waitUntil("the speakers", () -> conference().isSpeaking(other));
        // activeSpeakers gives participant ids, not participants.
        assertEquals(List.of(remote), conference().activeSpeakers());

        // talk with null sets the level of the local participant, as the check on the local level
        // shows.
        HostMediaEngine.talk(remote, 0.5);
        HostMediaEngine.talk(null, 0.25);
        waitUntil("the levels", () -> conference().audioLevel(other) == 0.5
                && conference().audioLevel(conference().findParticipantById(me())) == 0.25);
    }

    @Test
    public void anInvitationReachesTheApp() {
        Conference joined = join(false, null);
        String inviter = "inviter-" + UUID.randomUUID();
        // The inviter exists only as a server participant record, and the name in the event comes
        // from that record.
        server.participants.put(inviter, server.json.createObjectNode().put("name", "Ann").put("externalId", "ext-ann"));
        InConferenceRoutes.invite(me(), joined.getId(), inviter);

        InvitationReceivedEvent invitation = first(InvitationReceivedEvent.class);
        assertEquals(joined.getId(), invitation.conferenceId);
        assertEquals(joined.getAlias(), invitation.conferenceAlias);
        assertEquals(inviter, invitation.getInviter().getId());
        assertEquals("Ann", invitation.getInviter().getInfo().getName());
    }

    @Test
    public void theEndOfTheConferenceClearsTheManualAudioDevice() {
        AudioService audio = CalvofenSDK.audio();
        // the SDK keeps the audio manager of its first context: a phone with an earpiece and a loudspeaker
        shadowOf((AudioManager) audio.getSdkEnvironmentHolder().getApplicationContext().getSystemService(Context.AUDIO_SERVICE))
                .setOutputDevices(List.of(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(),
                        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        // Runs twice: false ends the conference with ConferenceEnded and true destroys it with
        // ConferenceDestroyedPush; each run joins a new conference and must reset the device.
        for (boolean destroyed : new boolean[]{false, true}) {
            Conference joined = join(false, null);
            // The device picked automatically, kept to compare against after the end.
            MediaDevice automatic = await(audio.currentMediaDevice());
            MediaDevice chosen = null;
            // Keeps the last device that is neither the automatic one nor of NORMAL_MEDIA type.
            for (MediaDevice found : await(audio.enumerateDevices()))
                if (found != automatic && !DeviceType.NORMAL_MEDIA.equals(found.deviceType())) chosen = found;
            // chosen by hand, it stays over a device update
            assertTrue(await(audio.connect(chosen)));
            audio.enable();
            assertSame(chosen, await(audio.currentMediaDevice()));

            InConferenceRoutes.end(joined.getId(), destroyed);
            // The pushed event type depends on destroyed; first() waits for it.
            Class<?> end = destroyed ? ConferenceDestroyedPush.class : ConferenceEnded.class;
            first(end);
            // the bus queued it to the audio service (main thread) before the recorder of all events got it;
            // then a device update makes the automatic choice again
            shadowOf(Looper.getMainLooper()).idle();
            // Another device update, which now picks the automatic device because the end cleared
            // the manual choice.
            audio.enable();
            assertSame(automatic, await(audio.currentMediaDevice()));
            // Leaves so the next run joins from outside a conference.
            await(conference().leave());
        }
    }

    @Test
    public void aHardwareEncoderFailureStopsTheVideo() {
        join(false, new Constraints(true, true));
        RuntimeException failure = new RuntimeException("encoder");
        // Calls the failure listener that the webrtc factory holds, as the encoder would on a
        // failed init.
        MediaCodecVideoHelperFactory.hardwareEncoderFailedInitListener.onHardwareEncoderInitFailed(failure);

        // The same exception object reaches the app, and the local video is stopped.
        assertSame(failure, first(UnrecoverableHardwareVideoEncoderEvent.class).exception);
        assertEquals(MediaState.STOPPED, first(VideoStateEvent.class).mediaState);
        assertFalse(HostMediaEngine.isSendingVideo(true));
        // the next conference starts without it
        await(conference().leave());
        join(false, null);
        assertNull(ConferenceWarnVideoIssue.instance.exception);
    }

    @Test
    public void mediaDeviceRendersAndTunesTheMediaOfTheConference() throws Exception {
        List<String> sdps = new ArrayList<>();
        // The adapter collects each SDP string it receives; the first one starts with the SDP
        // version line v=0.
        CalvofenSDK.mediaDevice().setVideoAdapter(sdps::add);
        join(true, new Constraints(true, true));
        assertTrue(sdps.get(0).startsWith("v=0"));

        MediaDeviceService media = CalvofenSDK.mediaDevice();
        // The remote was on air before the join, so its stream exists right away.
        MediaStream stream = conference().findParticipantById(remote).streams().get(0);
        // The sink's identity is the key: the engine maps it to the label of the stream rendered
        // into it, and to null once it is unattached.
        VideoSink sink = new VideoSink() {
        };
        assertTrue(media.attachMediaStream(stream, sink));
        assertEquals(stream.label(), HostMediaEngine.renderedLabel(sink));
        assertTrue(media.unAttachMediaStream(sink));
        assertNull(HostMediaEngine.renderedLabel(sink));

        // setNoiseReduction reports success, and the getter follows each change.
        assertTrue(media.setNoiseReduction(false));
        assertFalse(media.isNoiseReductionEnabled());
        assertTrue(media.setNoiseReduction(true));
        assertTrue(media.isNoiseReductionEnabled());
        media.setComfortNoiseLevel(MediaEngine.ComfortNoiseLevel.OFF);
        assertEquals(MediaEngine.ComfortNoiseLevel.OFF, media.getComfortNoiseLevel());

        // switchCamera resolves true and posts the success event, which here reports a camera that
        // is not the front one.
        assertTrue(await(media.switchCamera()));
        assertFalse(first(CameraSwitchSuccessEvent.class).isFront);
    }
}
