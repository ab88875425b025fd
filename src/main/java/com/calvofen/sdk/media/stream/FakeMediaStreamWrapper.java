package com.calvofen.sdk.media.stream;

import com.calvofen.android.media.MediaEngine;
import com.calvofen.android.media.MediaStream;
import com.calvofen.android.media.SdpCandidate;
import com.calvofen.android.media.stream.MediaStreamType;
import com.calvofen.sdk.events.v3.VideoForwardedChangedEvent;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.SessionService;
import com.calvofen.sdk.services.conference.information.VideoForwarding;
import com.calvofen.sdk.utils.Find;
import com.calvofen.sdk.utils.Map;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.webrtc.PeerConnection;

/**
 * Stream listener wrapping camera streams into FakeMediaStream instances so that audio state and
 * video forwarding can be tracked independently from the underlying tracks
 */
public class FakeMediaStreamWrapper implements MediaEngine.StreamListener {

    /**
     * Static, so it switches the debug logs of every instance at once.
     */
    public static boolean STREAM_FAKE_LISTENER_LOG = false;

    /**
     * Both maps are keyed by participant id; an absent entry reads as false.
     */
    private final HashMap<String, Boolean> isAudioDownlinkDisabled = new HashMap<>();
    private final HashMap<String, Boolean> isAudioUplinkEnabled = new HashMap<>();

    private final CalvofenLogger Logger = new CalvofenLogger(getClass().getSimpleName());
    private final MediaEngine.StreamListener streamListener;
    /**
     * Holds fake streams per participant id so video can be restored when forwarding resumes.
     */
    private final HashMap<String, FakeMediaStream> cacheMapForVideoForwarded = new HashMap<>();
    private final Find<String, Participant> find;
    private final SessionService sessionService;
    private final ConferenceService conferenceService;

    public FakeMediaStreamWrapper(ConferenceService conferenceService, SessionService sessionService, Find<String, Participant> find, MediaEngine.StreamListener streamListener) {
        this.conferenceService = conferenceService;
        this.sessionService = sessionService;
        this.find = find;
        this.streamListener = streamListener;
    }

    /**
     * We are receiving from this participant if both the UPLINK and DOWNLINK of the participant
     * are valid.
     *
     * @param participant the participant to check against
     * @return if you are receiving from that participant
     */
    public boolean isReceiving(Participant participant) {
        // Missing entries count as false, so a participant with no uplink report is never
        // receiving. Example: downlink absent and uplink true gives true; downlink true gives
        // false regardless.
        boolean isDownlinkDisabled = Opt.of(isAudioDownlinkDisabled.get(participant.getId())).or(false);
        boolean isUplinkEnabled = Opt.of(isAudioUplinkEnabled.get(participant.getId())).or(false);
        return !isDownlinkDisabled && isUplinkEnabled;
    }

    /**
     * The participant is transmitting if its UPLINK is enabled
     *
     * @param participant the participant to check against
     * @return if that participant is transmitting
     */
    public boolean isTransmitting(Participant participant) {
        return Opt.of(isAudioUplinkEnabled.get(participant.getId())).or(false);
    }

    /**
     * The stop/listen of a participant has been received
     *
     * @param participant the participant
     * @param stop if it's stopping or listening
     */
    public void onParticipantUpdatedStoppedAudio(final Participant participant, boolean stop) {
        //if it's you, then take it as the no stopped audio since it's a special workaround
        String participantId = sessionService.getParticipantId();
        if (null != participantId && participantId.equals(participant.getId())) {
            // For the local participant a stop is recorded as the inverse uplink flag, so
            // stop=true means not transmitting, and the downlink map is never touched for it.
            onParticipantUpdated(participant, !stop);
            return;
        }

        isAudioDownlinkDisabled.put(participant.getId(), stop);
        // The combined audio state is recomputed from both maps after every change.
        onParticipantUpdatedForAudioOrStop(participant, isAudioEnabledFromCaches(participant));
    }

    /**
     * The transmitting information has changed for the target participant
     * @param participant the participant
     * @param audioTransmitting true if the audio of the participant is transmitted
     */
    public void onParticipantUpdated(final Participant participant, boolean audioTransmitting) {
        // The flag is stored as the uplink-enabled state: true means the participant transmits.
        isAudioUplinkEnabled.put(participant.getId(), audioTransmitting);
        onParticipantUpdatedForAudioOrStop(participant, isAudioEnabledFromCaches(participant));
    }

    private void onParticipantUpdatedForAudioOrStop(final Participant participant, boolean isAudioEnabled) {
        MediaStream stream = participant.streamsHandler().getFirst(MediaStreamType.Camera);
        final String participantId = Opt.of(participant.getId()).or("");
        if (null != stream) {
            if (!(stream instanceof FakeMediaStream)) return;
            final FakeMediaStream mediaStream = (FakeMediaStream) stream;
            // The listener is only notified when the audio flag actually changes, so repeated
            // identical updates emit nothing.
            if (isAudioEnabled && !mediaStream.audio()) {
                //restore an audio stream
                mediaStream.set(true);
                streamListener.onStreamUpdated(participantId, stream);
            } else if (!isAudioEnabled && mediaStream.audio()) {
                //remove an audio user
                mediaStream.set(false);
                // With audio off and no video tracks left, nothing remains to show, so the stream
                // is removed instead of updated.
                if (mediaStream.videoTracks().size() == 0) {
                    streamListener.onStreamRemoved(participantId);
                } else {
                    streamListener.onStreamUpdated(participantId, mediaStream);
                }
            }
        } else { //simulate a stream creation
            //never receiving, don't create a stream, it won't have any tracks anyway
            if (!isAudioEnabled) {
                //if we reach that point, it means the video activated is false, so no
                //cache for video, nothing changed : the server mute us because it won't stream
                //the stream. In that case, send nothing.
                log("onParticipantUpdatedForAudioOrStop", "No stream added : if we didn't return early, it would be creating a stream without any tracks");
            } else {
                // No underlying stream exists yet, so this is an audio-only placeholder. It is put
                // on the participant before the listener hears of it.
                FakeMediaStream mediaStream = new FakeMediaStream(participantId, null, isAudioEnabled);
                participant.streams().add(mediaStream);
                streamListener.onStreamAdded(participantId, mediaStream);
            }
        }
    }

    @Override
    public void onStreamAdded(String peerId, MediaStream mediaStream) {
        log("onStreamAdded", peerId + " " + mediaStream);
        Participant participant = find.find(peerId);
        MediaStream stream = null != participant ? participant.streamsHandler().getFirst(MediaStreamType.Camera) : null;
        //you are updating a custom stream
        FakeMediaStream fake = null;
        if (null != stream && stream instanceof FakeMediaStream) {
            if (!(mediaStream instanceof FakeMediaStream)) {
                //wrap it into the existing mediastream
                fake = (FakeMediaStream) stream;
                fake.set(mediaStream);
            } else {
                fake = (FakeMediaStream) mediaStream;
            }

            //the stream should be removed from a remove track
            if (mediaStream.audioTracks().size() > 0 || mediaStream.videoTracks().size() > 0)
                streamListener.onStreamUpdated(peerId, fake);
        } else {
            //you are adding a new stream
            FakeMediaStream added;
            // An already wrapped stream is forwarded as is, keeping its own audio flag.
            if (mediaStream instanceof FakeMediaStream) {
                added = ((FakeMediaStream) mediaStream);
            } else {
                // The track count is only a fallback. When the participant is known, the cached
                // flags decide, so a participant with no uplink entry gets audio disabled even if
                // audio tracks exist.
                boolean enableAudio = mediaStream.audioTracks().size() > 0;
                if (null != participant) {
                    //fixme maybe making a difference between audio being disabled, or just rights to receive
                    enableAudio = isAudioEnabledFromCaches(participant);
                }

                added = new FakeMediaStream(peerId, mediaStream, enableAudio);
            }

            if (mediaStream.audioTracks().size() > 0 || mediaStream.videoTracks().size() > 0)
                streamListener.onStreamAdded(peerId, added);
        }

        //now that we are done, if the mediastream has underlying video tracks, cache it
        // else, remove it from the cache
        if (null != fake) updateCache(peerId, fake);
    }

    @Override
    public void onStreamUpdated(String peerId, MediaStream mediaStream) {
        Participant participant = find.find(peerId);
        log("onStreamUpdated", peerId + " " + mediaStream);
        MediaStream stream = null != participant ? participant.streamsHandler().getFirst(MediaStreamType.Camera) : null;
        if (null != stream && stream instanceof FakeMediaStream) {
            final FakeMediaStream fake;
            if (!(mediaStream instanceof FakeMediaStream)) {
                fake = (FakeMediaStream) stream;
                fake.set(mediaStream);
                mediaStream = fake;
            } else {
                fake = ((FakeMediaStream) mediaStream);
            }

            updateCache(peerId, fake);
        } else {
            //you are adding a new stream
            if (!(mediaStream instanceof FakeMediaStream)) {
                Logger.d("onStreamUpdated: the mediaStream is null, we need to wrap the new stream");
                boolean enableAudio = mediaStream.audioTracks().size() > 0;
                if (null != participant) {
                    //fixme maybe making a difference between audio being disabled, or just rights to receive
                    enableAudio = isAudioEnabledFromCaches(participant);
                }

                // The new wrapper takes its id from the incoming stream, not from the peerId
                // argument.
                mediaStream = new FakeMediaStream(mediaStream.peerId(), mediaStream, enableAudio);
            } else {
                Logger.d("onStreamUpdated: no override, the stream is already a fake media stream");
            }
        }

        // A stream with neither audio nor video tracks is reported downstream as removed, never as
        // an update.
        if (mediaStream.audioTracks().size() > 0 || mediaStream.videoTracks().size() > 0)
            streamListener.onStreamUpdated(peerId, mediaStream);
        else
            streamListener.onStreamRemoved(peerId);
    }

    @Override
    public void onStreamRemoved(String peerId) {
        log("onStreamRemoved", peerId);
        Participant participant = find.find(peerId);
        MediaStream stream = null != participant ? participant.streamsHandler().getFirst(MediaStreamType.Camera) : null;
        //you are updating a custom stream
        if (null != stream && stream instanceof FakeMediaStream) {
            final FakeMediaStream mediaStream = (FakeMediaStream) stream;
            // Only the underlying stream is dropped; the audio flag is kept, so an audio-only fake
            // stream survives the removal as an update.
            mediaStream.set(null);
            if (mediaStream.audio()) {
                //the stream still has audio, only update it
                streamListener.onStreamUpdated(peerId, stream);
            } else {
                streamListener.onStreamRemoved(peerId);
            }
        } else {
            streamListener.onStreamRemoved(peerId);
        }
    }

    @Override
    public void onScreenStreamAdded(String participantId, MediaStream stream) {
        streamListener.onScreenStreamAdded(participantId, stream);
    }

    @Override
    public void onScreenStreamRemoved(String participantId) {
        streamListener.onScreenStreamRemoved(participantId);
    }

    public void onParticipantLeft(Participant participant) {
        isAudioDownlinkDisabled.remove(participant.getId());
        isAudioUplinkEnabled.remove(participant.getId());
        // The flags are removed first, so the combined state is false. An existing fake stream
        // loses its audio, and no placeholder is ever created.
        onParticipantUpdatedForAudioOrStop(participant, false);
    }

    public void onParticipantJoined(Participant participant) {
        // Joining resets only the downlink flag; a previously reported uplink state is kept.
        isAudioDownlinkDisabled.remove(participant.getId());
    }

    @Override
    public void onShutdown() {
        // Clearing is guarded so the downstream shutdown below always runs.
        try {
            cacheMapForVideoForwarded.clear();

            isAudioDownlinkDisabled.clear();
            isAudioUplinkEnabled.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Shutdown is forwarded after local state is cleared.
        streamListener.onShutdown();
    }

    @Override
    public void onIceCandidateDiscovered(String target, SdpCandidate[] candidate) {
        streamListener.onIceCandidateDiscovered(target, candidate);
    }

    @Override
    public void onPeerConnectionError(String conferenceId, Throwable error) {
        streamListener.onPeerConnectionError(conferenceId, error);
    }

    @Override
    public void onDvcError(String conferenceId, String error) {
        streamListener.onDvcError(conferenceId, error);
    }

    @Override
    public void onPeerConnectionStatusChanged(String participantId, PeerConnection.PeerConnectionState status) {
        streamListener.onPeerConnectionStatusChanged(participantId, status);
    }

    /**
     * EventBus delivers this handler on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VideoForwardedChangedEvent event) {
        log("onEvent", event.conferenceId + " " + conferenceService.getConferenceId());
        // Events for any other conference than the current one are ignored.
        if (null != event.conferenceId && event.conferenceId.equals(conferenceService.getConferenceId())) {
            // A null list counts as empty, so every previously forwarded participant is treated as
            // removed.
            List<String> forwarded = Opt.of(event.videoForwardedId).or(new ArrayList<String>());

            VideoForwarding forwardingList = conferenceService.getConferenceInformation(event.conferenceId).getVideoForwarding();
            final List<String> preForwardingList = forwardingList.getVideoParticipants();

            List<String> addedParticipants = new ArrayList<>();
            List<String> removedParticipants = new ArrayList<>();

            ///////
            //if a participant is in the pre forwarding list but not in the new forwarding list, then
            //it has been removed. We therefore need to wrap the current audio from the fake media
            //stream obviously, and pass that a onStreamUpdated : the behaviour will be the same
            //as we were starting to stop the audio
            for (String preForwarding : preForwardingList) {
                // A null result from Map.find means no entry matched, i.e. the id left the
                // forwarded set.
                if (null == Map.find(forwarded, entry -> null != entry && entry.equals(preForwarding))) {
                    //participant is no longer forwarded
                    log("onEvent", preForwarding + " is now out of the forwarded feature");
                    removedParticipants.add(preForwarding);
                }
            }

            //if a participant is in the new forwarding list but not in the pre forwarding list, then
            //it has been added
            for (String postForwarding : forwarded) {
                if (null == Map.find(preForwardingList, entry -> null != entry && entry.equals(postForwarding))) {
                    //participant is now being forwarded
                    log("onEvent", postForwarding + " is now forwarded");
                    addedParticipants.add(postForwarding);
                }
            }

            // The event's list replaces the stored one after both differences are computed from
            // the old list.
            forwardingList.setVideoParticipants(event.videoForwardedId);
            Logger.d("onEvent: new forwarded users" + Arrays.toString(forwardingList.getVideoParticipants().toArray()));

            //the order of removal matters !
            ////////////
            for (String removedParticipant : removedParticipants) {
                Participant participant = conferenceService.findParticipantById(removedParticipant);
                if (null == participant) continue;

                MediaStream stream = participant.streamsHandler().getFirst(MediaStreamType.Camera);
                String participantId = participant.getId();

                if (null != participantId && null != stream) {
                    // A participant leaving forwarding keeps its stream while audio tracks remain;
                    // otherwise it is removed downstream only, its underlying stream kept for the cache.
                    if (stream.audioTracks().size() > 0) {
                        log("onEvent", participant.getId() + " is stream updated " + stream);
                        onStreamUpdated(participantId, stream);
                    } else {
                        log("onEvent", participant.getId() + " is stream removed " + stream);
                        streamListener.onStreamRemoved(participantId);
                    }
                }
            }

            /////////
            //added participants may get their stream back from the cache
            for (String addedParticipant : addedParticipants) {
                Participant participant = conferenceService.findParticipantById(addedParticipant);
                if (null == participant) continue;

                MediaStream stream = participant.streamsHandler().getFirst(MediaStreamType.Camera);
                String participantId = participant.getId();
                if (null == participantId ) continue;

                boolean isStreamInCaches = false;

                // The cache is consulted only when the participant has no camera stream now; a
                // cached stream is then replayed as an addition rather than an update.
                if (null == stream && cacheMapForVideoForwarded.containsKey(participantId)) {
                    stream = cacheMapForVideoForwarded.get(participantId);
                    isStreamInCaches = true;
                    log("onEvent", participantId + " stream found from cache? " + stream);
                }

                if (null != stream) {
                    if (isStreamInCaches) {
                        log("onEvent", participantId + " is stream added " + stream);
                        onStreamAdded(participantId, stream);
                    } else {
                        log("onEvent", participantId + " is stream updated " + stream);
                        onStreamUpdated(participantId, stream);
                    }
                } else {
                    log("onEvent", participantId + " does not have a stream, continuing");
                }

            }
        }
    }

    public void register(EventBus eventBus) {
        try {
            // Checking first makes repeated registration a no-op.
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unregister(EventBus eventBus) {
        try {
            // Unregistering an instance that is not registered is skipped.
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Only streams with underlying video tracks are cached, so a participant forwarded again can
     * get its video stream back. Anything else evicts the entry.
     */
    private void updateCache(String peerId, FakeMediaStream mediaStream) {
        if (mediaStream.underlyingVideoTracks().size() > 0) {
            cacheMapForVideoForwarded.put(peerId, mediaStream);
        } else {
            cacheMapForVideoForwarded.remove(peerId);
        }
    }

    private boolean isAudioEnabledFromCaches(final Participant participant) {
        boolean isDownlinkDisabled = Opt.of(isAudioDownlinkDisabled.get(participant.getId())).or(false);
        boolean isUplinkEnabled = Opt.of(isAudioUplinkEnabled.get(participant.getId())).or(false);
        return !isDownlinkDisabled && isUplinkEnabled;
    }

    private void log(final String function, final String message) {
        // Messages are built by callers even when logging is off.
        if (!STREAM_FAKE_LISTENER_LOG) return;
        Logger.d(function + ": " + message);
    }
}
