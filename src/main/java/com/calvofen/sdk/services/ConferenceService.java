/*
 * Manages conferences on the SDK event bus: create calls the REST API itself, while join, replay,
 * leave and audio start hand this service, the needed SDK services, web access and the
 * conference's ConferenceInformation to promise classes. The current information and the
 * in-conference flag are volatile shared state, and package-private hooks change them: the join
 * lock, the flag setter, the current-information setter, the timeout methods and the
 * stream-wrapper methods. A wrapper is created per conference, and its StreamEvents listener
 * attaches media streams to participants and posts stream events. Participant pushes update
 * participants, drive the wrapper and answer new offers. Audio levels and speakers come from the
 * aggregator.
 */
package com.calvofen.sdk.services;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.MediaEngine;
import com.calvofen.android.media.MediaStream;
import com.calvofen.android.media.SdpCandidate;
import com.calvofen.android.media.stream.MediaStreamType;
import com.calvofen.android.media.utils.DvcAlarm;
import com.calvofen.android.media.utils.DvcSeverity;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.sdk.docs.AnnotationService;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.docs.Metadata;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.events.v2.ParticipantAddedEvent;
import com.calvofen.sdk.events.v2.ParticipantUpdatedEvent;
import com.calvofen.sdk.events.v2.StreamAddedEvent;
import com.calvofen.sdk.events.v2.StreamRemovedEvent;
import com.calvofen.sdk.events.v2.StreamUpdatedEvent;
import com.calvofen.sdk.exceptions.ErrorMessages;
import com.calvofen.sdk.json.MediaResponse;
import com.calvofen.sdk.json.internal.MetadataHolder;
import com.calvofen.sdk.json.internal.ParamsHolder;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.media.stream.FakeMediaStreamWrapper;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.ParticipantFactory;
import com.calvofen.sdk.models.VideoForwardingStrategy;
import com.calvofen.sdk.models.v1.RestParticipant;
import com.calvofen.sdk.models.v1.CreateConferenceResult;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiAudioVideo;
import com.calvofen.sdk.network.endpoints.IRestApiConferenceAccess;
import com.calvofen.sdk.services.builders.ConferenceCreateOptions;
import com.calvofen.sdk.services.builders.ConferenceJoinOptions;
import com.calvofen.sdk.services.builders.VideoForwardingOptions;
import com.calvofen.sdk.services.conference.AudioLevelAggregator;
import com.calvofen.sdk.services.conference.ConferenceConfigurations;
import com.calvofen.sdk.services.conference.ConferenceEvents;
import com.calvofen.sdk.services.conference.ConferenceWarnVideoIssue;
import com.calvofen.sdk.services.conference.ParticipantsChangedPush;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceInformationHolder;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.sdk.services.conference.information.VideoForwarding;
import com.calvofen.sdk.services.conference.promises.JoinPromise;
import com.calvofen.sdk.services.conference.promises.LeavePromise;
import com.calvofen.sdk.services.conference.promises.ReplayPromise;
import com.calvofen.sdk.services.conference.promises.StartAudioPromise;
import com.calvofen.sdk.services.conference.promises.StartRemoteAudioPromise;
import com.calvofen.sdk.services.media.MediaState;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.webrtc.PeerConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Joins, leaves and describes conferences. It holds the information of each known conference, the
 * current one and the participant factory they share.
 */
@AnnotationService(
        service = AnnotationServiceType.ConferenceService,
        slug = "android-client-sdk-conferenceservice",
        metadata = {
                @Metadata(key = "title", value = "Conference Service for Android | Video SDK"),
                @Metadata(key = "description", value = "The Conference Service lets the application " +
                        "join, replay and leave conferences, and read their participants and state."),
        })
public class ConferenceService extends AbstractCalvofenService {

    private final CalvofenLogger Logger = new CalvofenLogger(ConferenceService.class.getSimpleName());

    // Public and mutable; startTimeoutCallbacks reads TelecomWaitingForParticipantTimeout each
    // time it runs, so a change affects the next timeout it posts.
    public ConferenceConfigurations ConferenceConfigurations = new ConferenceConfigurations();

    // Shared with ConferenceEvents, the information holder and StreamEvents, so all of them
    // resolve a participant id through the same factory.
    private final ParticipantFactory participantFactory = new ParticipantFactory();
    // Every ConferenceInformation comes from this holder, keyed by conference id. The holder also
    // records video state changes and is handed to the audio promises.
    private final ConferenceInformationHolder conferenceInformationHolder = new ConferenceInformationHolder();
    // Only touched through joinLock() and joinUnlock(). Each lock must be matched by an unlock on
    // the same thread, because a ReentrantLock throws IllegalMonitorStateException when unlocked
    // by a thread that does not hold it.
    private final ReentrantLock joinLock = new ReentrantLock();
    // Registered on the bus in the constructor; it answers audioLevel, activeSpeakers and
    // isSpeaking for whatever conference is current at the time of the call.
    private final AudioLevelAggregator audioLevelAggregator = new AudioLevelAggregator();

    // Methods copy this into a local first, so the null check and every later use see the same
    // object even if another thread replaces it meanwhile.
    @Nullable
    private volatile ConferenceInformation currentConferenceInformation;
    // Kept apart from the current information, which can stay set after a conference is left; most
    // calls require both to be set.
    private volatile boolean isInConference = false;
    // At most one pending timeout: startTimeoutCallbacks removes the previous one before posting a
    // new one.
    @Nullable
    private TimeoutRunnable timeoutRunnable;
    // At most one wrapper at a time: createMediaStreamWrapper releases the previous one before it
    // stores the new one.
    @Nullable
    private FakeMediaStreamWrapper mediaStreamWrapper;

    public ConferenceService(SdkEnvironmentHolder holder) {
        super(holder);
        // Pushes of the socket become public events; speakers, levels and encoder failures are
        // followed from the start.
        getEventBus().register(new ConferenceEvents(this, participantFactory, getEventBus()));
        audioLevelAggregator.register(getEventBus());
        ConferenceWarnVideoIssue.instance.register();
        registerEventBus();
    }

    /**
     * Creates a conference with the alias, metadata and parameters of the options and resolves
     * with it. CREATING is posted before the request, CREATED once the server gave the id.
     */
    public Promise<Conference> create(@NonNull ConferenceCreateOptions options) {
        return new Promise<>(solver -> {
            IRestApiConferenceAccess access = getWebService(IRestApiConferenceAccess.class);
            // Without web access the SDK counts as not initialized; this throws before any status
            // event is posted.
            if (null == access) throw new IllegalStateException("The SDK is not initialized");

            // Only the alias is known before the server answers, so CREATING is posted with the
            // alias rather than with a conference.
            getEventBus().post(new ConferenceStatusUpdatedEvent(options.getConferenceAlias(), ConferenceStatus.CREATING));
            // Metadata and parameters are optional: when a holder is unset, null goes into the
            // body instead of its built value.
            IRestApiConferenceAccess.CreateBody body = new IRestApiConferenceAccess.CreateBody(options.getConferenceAlias(),
                    Opt.of(options.getMetadataHolder()).then(MetadataHolder::build).orNull(),
                    Opt.of(options.getParamsHolder()).then(ParamsHolder::build).orNull());

            HttpHelper.promise(access.create(body), ServerErrorOrigin.CREATE).then(answer -> {
                CreateConferenceResult result = answer.object;
                // The conference id is required because the information is keyed by it; a response
                // without an object or an id ends in this exception.
                if (null == result || null == result.conferenceId) {
                    throw new IllegalStateException("invalid object received in create promise");
                }
                // Looked up, or created, by the server's id, so a later join or replay with the
                // same id reuses this information.
                ConferenceInformation information = getConferenceInformation(result.conferenceId);
                // The alias returned by the server replaces the one stored on the conference.
                Conference conference = information.getConference().setConferenceAlias(result.conferenceAlias);
                // A conference already known keeps its state, for instance while it is joined.
                if (ConferenceStatus.UNINITIALIZED.equals(information.getConferenceState())) {
                    information.setConferenceState(ConferenceStatus.CREATED);
                }
                // CREATED is posted even when the state was left unchanged. For example, creating
                // a conference that is already JOINED keeps it JOINED but still posts CREATED.
                getEventBus().post(new ConferenceStatusUpdatedEvent(conference, ConferenceStatus.CREATED));
                solver.resolve(conference);
            }).error(solver::reject);
        });
    }

    /**
     * Joins the conference of the options, and resolves with it once JOINED.
     */
    public Promise<Conference> join(@NonNull ConferenceJoinOptions options) {
        String conferenceId = options.getConferenceId();
        // A null id is looked up under an empty-string key, but the original id, possibly null, is
        // what JoinPromise receives.
        ConferenceInformation information = getConferenceInformation(Opt.of(conferenceId).or(""));
        return new JoinPromise(this,
                getSDKService(AudioService.class),
                getSDKService(SessionService.class),
                getSDKService(MediaDeviceService.class),
                getWebService(IRestApiConferenceAccess.class, information),
                information,
                getEventBus(),
                conferenceId,
                options).createPromise();
    }

    /**
     * Replays a conference that took place, from the offset in milliseconds: the replay is joined
     * as a listener.
     */
    public Promise<Conference> replay(@NonNull Conference conference, long offset) {
        // The same id keys the information and is passed to the replay promise.
        ConferenceInformation information = getConferenceInformation(conference.getId());
        return new ReplayPromise(this,
                getSDKService(MediaDeviceService.class),
                getWebService(IRestApiConferenceAccess.class, information),
                information,
                getEventBus(),
                conference.getId(),
                offset).createPromise();
    }

    /**
     * Leaves the current conference. Rejects with NotInConferenceException when there is none or
     * it is already left.
     */
    public Promise<Boolean> leave() {
        ConferenceInformation information = currentConferenceInformation;
        // Both checks are needed: information left over from an earlier conference does not allow
        // a leave once the in-conference flag is false.
        if (null == information || !isInConference) return Promise.reject(new NotInConferenceException());

        return new LeavePromise(this,
                getSDKService(MediaDeviceService.class),
                getWebService(IRestApiConferenceAccess.class, information),
                information,
                getEventBus()).createPromise();
    }

    /**
     * Stops the local video in the current conference.
     */
    public Promise<Boolean> stopVideo() {
        ConferenceInformation information = currentConferenceInformation;
        if (null == information || !isInConference) return Promise.reject(new NotInConferenceException());
        // The web access is resolved when stopVideo is called, before the promise body runs.
        IRestApiAudioVideo access = getWebService(IRestApiAudioVideo.class, information);
        return new Promise<>(solver -> {
            // Null when the device service or its media is missing. In that case stopped is false,
            // but the state change and the server request still happen.
            MediaSDK media = Opt.of(getSDKService(MediaDeviceService.class)).then(MediaDeviceService::getMedia).orNull();
            // The request for own video is cleared whether or not media exists.
            information.setRequestedOwnVideo(false);
            boolean stopped = null != media && media.stopVideo();
            // The state is set to STOPPED and posted through the holder before the server answers,
            // so local state does not wait for the request.
            conferenceInformationHolder.setVideoState(information, MediaState.STOPPED, getEventBus());
            // The conference id is read again through getConferenceId at this point; the
            // participant id comes from the session service.
            HttpHelper.promise(access.stopMedia(getConferenceId(), getSDKService(SessionService.class).getParticipantId(),
                    new IRestApiAudioVideo.MediaBody(true, false)), ServerErrorOrigin.STOP_VIDEO)
                    .then(answer -> {
                        // Resolves with the local outcome, not with the server's answer. A failed
                        // request still rejects even when the video stopped locally.
                        solver.resolve(stopped);
                    }).error(solver::reject);
        });
    }

    /**
     * Starts sending the local audio in the current conference; a listener gets false.
     */
    public Promise<Boolean> startAudio() {
        ConferenceInformation information = currentConferenceInformation;
        if (null == information || !isInConference) return Promise.reject(new NotInConferenceException());
        // The wrapper is passed as it is at this moment, so it can be null.
        return new StartAudioPromise(this, getSDKService(SessionService.class), getSDKService(MediaDeviceService.class),
                getWebService(IRestApiAudioVideo.class, information), information, getEventBus(),
                conferenceInformationHolder, mediaStreamWrapper).createPromise();
    }

    /**
     * Starts receiving the audio of that participant of the current conference.
     */
    public Promise<Boolean> startAudio(@NonNull Participant participant) {
        ConferenceInformation information = currentConferenceInformation;
        // Unlike local audio, this only checks that a current conference exists, not the
        // in-conference flag.
        if (null == information) return Promise.reject(new NotInConferenceException());
        return new StartRemoteAudioPromise(this, getSDKService(MediaDeviceService.class),
                getWebService(IRestApiAudioVideo.class, information), information, getEventBus(),
                conferenceInformationHolder, participant, mediaStreamWrapper).createPromise();
    }

    /**
     * Sends the video forwarding options of the current conference: a max of 0 to 4 streams, and
     * the closest-user strategy only with spatial audio. Once accepted they are kept.
     */
    public Promise<Boolean> videoForwarding(@NonNull VideoForwardingOptions options) {
        ConferenceInformation information = currentConferenceInformation;
        if (null == information || !isInConference) return Promise.reject(new NotInConferenceException());
        // A null max or strategy means that setting is left unchanged; null skips the checks
        // below.
        Integer max = options.getMaxVideoForwarding();
        VideoForwardingStrategy strategy = options.getVideoForwardingStrategy();
        // Bounds are inclusive: -1 is rejected, 0 and the default maximum itself are accepted, and
        // anything above that maximum is rejected.
        if (null != max && (max < 0 || max > VideoForwarding.DEFAULT_VIDEO_FORWARDING_MAX_STREAMS)) {
            return Promise.reject(new IllegalStateException(ErrorMessages.videoForwardingMaxStreamsError(max)));
        }
        // CLOSEST_USER is refused unless the current conference uses spatial audio; any other
        // strategy passes.
        if (VideoForwardingStrategy.CLOSEST_USER.equals(strategy) && !information.isSpatialAudio()) {
            return Promise.reject(new IllegalStateException(ErrorMessages.videoForwardingStrategyError()));
        }
        IRestApiAudioVideo access = getWebService(IRestApiAudioVideo.class, information);
        // The cast fixes the lambda's type as ThenPromise, and its result here is a
        // Promise<Boolean>.
        return HttpHelper.promise(access.videoForwarding(getConferenceId(), options), ServerErrorOrigin.VIDEO_FORWARDING)
                .then((ThenPromise<HttpHelper.HttpAnswer<Void>, Boolean>) answer -> {
                    // The options are stored only after the server accepts them, so a rejected
                    // request leaves the kept values unchanged.
                    if (null != max) information.getVideoForwarding().setMaxVideoForwarding(max);
                    if (null != strategy) information.getVideoForwarding().setVideoForwardingStrategy(strategy);
                    return Promise.resolve(true);
                });
    }

    /**
     * @return the level the participant talks at in the current conference, 0 when silent
     */
    public double audioLevel(@NonNull Participant participant) {
        return audioLevelAggregator.audioLevel(getConference(), participant.getId());
    }

    /**
     * @return the ids of the participants speaking in the current conference
     */
    public List<String> activeSpeakers() {
        return audioLevelAggregator.activeSpeakers(getConference());
    }

    // Asks the aggregator about the conference that is current at the time of the call.
    public boolean isSpeaking(@NonNull Participant participant) {
        return audioLevelAggregator.isActiveSpeaker(getConference(), participant);
    }

    /**
     * Participants of the current conference joined, changed or left: each is posted as added or
     * updated, and a new offer is answered, which adds and removes their streams.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ParticipantsChangedPush push) {
        ConferenceInformation information = currentConferenceInformation;
        // Pushes are ignored when there is no joined current conference, when they carry no
        // conference id, or when they belong to another conference.
        if (null == information || !isInConference || null == push.conferenceId
                || !push.conferenceId.equals(getConferenceId())) return;
        Conference conference = information.getConference();
        // Read once, so the whole loop and its joined/left calls use the same wrapper.
        FakeMediaStreamWrapper wrapper = mediaStreamWrapper;
        // A push without a participant list is treated as an empty list.
        for (RestParticipant changed : Opt.of(push.participants).or(new ArrayList<>())) {
            Participant known = findParticipantById(changed.participantId);
            // The state before the update is recorded so the transition can be detected after the
            // merge.
            boolean wasActive = null != known && known.isLocallyActive();
            // Merging one participant at a time lets each one be compared before and after its own
            // update.
            information.participantsToConferenceParticipants(Collections.singletonList(changed), participantFactory);
            // Looked up again, because the merge may have just created the participant.
            Participant participant = findParticipantById(changed.participantId);
            // The joined call happens whenever the participant is active after the update,
            // including when it already was. The left call happens only on a change from active to
            // inactive.
            if (null != wrapper && participant.isLocallyActive()) wrapper.onParticipantJoined(participant);
            else if (null != wrapper && wasActive) wrapper.onParticipantLeft(participant);
            // A participant not found before the merge is posted as added, and any other as
            // updated.
            getEventBus().post(null == known ? new ParticipantAddedEvent(conference, participant)
                    : new ParticipantUpdatedEvent(conference, participant));
        }
        // Runs after the loop, so audio flags are applied to the participants as they stand after
        // the merge.
        updateAudioTransmitting(push.participants);
        MediaResponse offer = push.offer;
        // Without an offer, or without its description, handling ends here and no answer is built.
        if (null == offer || null == offer.description) return;
        // The answer is built through an AbstractPromiseable, so it gets the same media service,
        // web access and conference information as the other promises. createMediaAnswer receives
        // the offer's participant, description, candidates and state.
        new AbstractPromiseable<Boolean, IRestApiConferenceAccess>(this, getSDKService(MediaDeviceService.class),
                getWebService(IRestApiConferenceAccess.class, information), information, getEventBus()) {
            @Override
            protected Promise<Boolean> createPromise(@NonNull IRestApiConferenceAccess access) {
                return createMediaAnswer(offer.participantId, offer.description, offer.candidates, offer.state);
            }
        }.createPromise().then(answered -> {
            Logger.d("new offer answered");
        }).error(error -> Logger.e("new offer not answered", error));
    }

    /**
     * @return true while the current conference is joined
     */
    public boolean isLive() {
        ConferenceInformation information = currentConferenceInformation;
        // The flag alone is not enough. For example, while the state is still JOINING the flag may
        // be true, yet this returns false.
        return isInConference && null != information
                && ConferenceStatus.JOINED.equals(information.getConferenceState());
    }

    public boolean isInConference() {
        // Reads only the flag, with no check of the conference state.
        return isInConference;
    }

    public ParticipantFactory getParticipantFactory() {
        return participantFactory;
    }

    /**
     * @return the current conference, or null when there is none
     */
    @Nullable
    public Conference getConference() {
        return Opt.of(currentConferenceInformation).then(ConferenceInformation::getConference).orNull();
    }

    /**
     * @return the conference of that id, created on first request
     */
    @NonNull
    public Conference getConference(@NonNull String conferenceId) {
        return getConferenceInformation(conferenceId).getConference();
    }

    /**
     * @return the participants of the current conference, empty when there is none
     */
    public List<Participant> getParticipants() {
        Conference conference = getConference();
        return null == conference ? new ArrayList<>() : conference.getParticipants();
    }

    /**
     * @return the id of the current conference, or null
     */
    @Nullable
    public String getConferenceId() {
        return Opt.of(getConference()).then(Conference::getId).orNull();
    }

    /**
     * @return the alarms of the media engine, or null when there is no engine
     */
    @Nullable
    public HashMap<DvcAlarm, DvcSeverity> getAlarmsStatus() {
        return Opt.of(getSDKService(MediaDeviceService.class))
                .then(MediaDeviceService::getMedia)
                .then(MediaSDK::getAlarmsStatus)
                .orNull();
    }

    /**
     * @return the information of the conference of that id, created on first request
     */
    @NonNull
    public ConferenceInformation getConferenceInformation(@NonNull String conferenceId) {
        // The session service is passed along with the shared participant factory for the holder
        // to use.
        return conferenceInformationHolder.getInformation(conferenceId, participantFactory,
                getSDKService(SessionService.class));
    }

    /**
     * @return true when the participant may be sending video in the current conference
     */
    public boolean isVideoPossiblyEnabled(String participantId) {
        ConferenceInformation information = currentConferenceInformation;
        return null != information && information.getVideoForwarding().isVideoPossiblyEnabled(participantId);
    }

    /**
     * @return the participant of the current conference with that id, or null
     */
    @Nullable
    public Participant findParticipantById(String participantId) {
        // A null id returns null at once. Otherwise the participants of the current conference are
        // scanned in order, and the first match wins.
        if (null == participantId) return null;
        for (Participant participant : getParticipants()) {
            if (participantId.equals(participant.getId())) return participant;
        }
        return null;
    }

    void joinLock() {
        // Blocks until the lock is free. A thread that already holds it can lock again, but each
        // lock needs its own unlock.
        joinLock.lock();
    }

    void joinUnlock() {
        joinLock.unlock();
    }

    void setIsInConference(boolean isInConference) {
        // The field is volatile, so other threads reading isInConference see this write.
        this.isInConference = isInConference;
    }

    /**
     * The information becomes the current one unless another conference is still joining or
     * joined.
     */
    void setCurrentConferenceIfNotInPreviousConference(ConferenceInformation information) {
        ConferenceInformation previous = currentConferenceInformation;
        // For example, with A JOINED as the current information, a call with B keeps A. If A is in
        // any other state, or is B itself, B becomes current.
        boolean inPrevious = null != previous && previous != information
                && (ConferenceStatus.JOINING.equals(previous.getConferenceState())
                || ConferenceStatus.JOINED.equals(previous.getConferenceState()));
        if (!inPrevious) currentConferenceInformation = information;
    }

    /**
     * Cancels the pending waiting-for-participants timeout, if any.
     */
    void removeTimeoutCallbacks() {
        TimeoutRunnable runnable = timeoutRunnable;
        if (null != runnable) {
            runnable.setCanceled(true);
            handler.removeCallbacks(runnable);
            // The field is cleared so the next start posts a fresh runnable.
            timeoutRunnable = null;
        }
    }

    /**
     * Posts the waiting-for-participants timeout when one is configured and nobody else is on air.
     */
    void startTimeoutCallbacks(ConferenceInformation information) {
        long timeout = ConferenceConfigurations.TelecomWaitingForParticipantTimeout;
        // Zero or a negative value turns the timeout off.
        if (timeout <= 0) return;
        for (Participant participant : information.getParticipants()) {
            // Any active participant other than the local one means someone else is on air, so no
            // timeout is posted. An active local participant alone does not stop it.
            if (participant.isLocallyActive() && !isLocal(participant.getId())) return;
        }
        // Any earlier timeout is canceled first, so only one is ever pending.
        removeTimeoutCallbacks();
        timeoutRunnable = new TimeoutRunnable(this, getEventBus(), timeout);
        // The same configured value becomes both the runnable's timeout and the delay given to the
        // handler.
        handler.postDelayed(timeoutRunnable, timeout);
    }

    /**
     * Tells the stream wrapper whether each listed participant on air sends its audio, so that its
     * stream gains or loses the audio.
     */
    void updateAudioTransmitting(@Nullable List<RestParticipant> participants) {
        FakeMediaStreamWrapper wrapper = mediaStreamWrapper;
        // Does nothing without a wrapper or a list.
        if (null == wrapper || null == participants) return;
        for (RestParticipant listed : participants) {
            Participant participant = findParticipantById(listed.participantId);
            // Listed participants that are not found, or not active, are skipped.
            if (null != participant && participant.isLocallyActive()) {
                wrapper.onParticipantUpdated(participant, listed.audioTransmitting);
            }
        }
    }

    ConferenceInformationHolder getConferenceInformationHolder() {
        return conferenceInformationHolder;
    }

    /**
     * @return the listener given to the media engine of that conference, registered on the bus
     */
    FakeMediaStreamWrapper createMediaStreamWrapper(ConferenceInformation information) {
        // The previous wrapper is unregistered first, so only one wrapper is registered on the
        // bus.
        releaseMediaStreamWrapper();
        // The wrapper finds participants through findParticipantById and reports streams to a
        // StreamEvents bound to this information.
        FakeMediaStreamWrapper wrapper = new FakeMediaStreamWrapper(this, getSDKService(SessionService.class),
                this::findParticipantById, new StreamEvents(information));
        wrapper.register(getEventBus());
        mediaStreamWrapper = wrapper;
        return wrapper;
    }

    void releaseMediaStreamWrapper() {
        FakeMediaStreamWrapper wrapper = mediaStreamWrapper;
        // The field is cleared before unregistering, so other readers stop seeing the old wrapper
        // before it leaves the bus.
        mediaStreamWrapper = null;
        if (null != wrapper) wrapper.unregister(getEventBus());
    }

    private boolean isLocal(String participantId) {
        // Compared with the session's participant id; a null id on either side gives false.
        return null != participantId && participantId.equals(
                Opt.of(getSDKService(SessionService.class)).then(SessionService::getParticipantId).orNull());
    }

    /**
     * Keeps the streams on the participants of the conference and posts them as stream events. A
     * stream of another participant cancels the waiting-for-participants timeout.
     */
    private class StreamEvents implements MediaEngine.StreamListener {
        /**
         * Captured when the wrapper is created, so stream events apply to that conference even if
         * the current conference changes later.
         */
        private final ConferenceInformation information;

        StreamEvents(ConferenceInformation information) {
            this.information = information;
        }

        private Participant participant(String peerId) {
            // The factory keeps one instance per id, so a known participant is found again.
            Participant participant = participantFactory.createParticipant(peerId, null);
            // Each stream event stores the participant on the conference again.
            information.getConference().updateParticipant(participant);
            return participant;
        }

        @Override
        public void onStreamAdded(String peerId, MediaStream stream) {
            // Only a remote stream cancels the waiting-for-participants timeout; the local stream
            // does not.
            if (!isLocal(peerId)) removeTimeoutCallbacks();
            Participant participant = participant(peerId);
            participant.streamsHandler().insertOrUpdate(stream);
            getEventBus().post(new StreamAddedEvent(information.getConference(), participant, stream));
        }

        @Override
        public void onStreamUpdated(String peerId, MediaStream stream) {
            Participant participant = participant(peerId);
            participant.streamsHandler().insertOrUpdate(stream);
            getEventBus().post(new StreamUpdatedEvent(information.getConference(), participant, stream));
        }

        @Override
        public void onStreamRemoved(String peerId) {
            // Only the first Camera stream of that participant is removed.
            removed(peerId, MediaStreamType.Camera);
        }

        @Override
        public void onScreenStreamAdded(String peerId, MediaStream stream) {
            // Screen streams take the same path as other added streams, so they also cancel the
            // timeout for remote peers and post StreamAddedEvent.
            onStreamAdded(peerId, stream);
        }

        @Override
        public void onScreenStreamRemoved(String peerId) {
            removed(peerId, MediaStreamType.ScreenShare);
        }

        private void removed(String peerId, MediaStreamType type) {
            Participant participant = participant(peerId);
            MediaStream stream = participant.streamsHandler().getFirst(type);
            // When the participant has no stream of that type, nothing is removed or posted.
            if (null == stream) return;
            participant.streamsHandler().remove(stream);
            getEventBus().post(new StreamRemovedEvent(information.getConference(), participant, stream));
        }

        /**
         * ICE candidates and shutdown need no action in this listener.
         */
        @Override
        public void onIceCandidateDiscovered(String peerId, SdpCandidate[] candidates) {
        }

        @Override
        public void onShutdown() {
        }

        /**
         * Engine and peer connection errors are only logged; no event is posted for them.
         */
        @Override
        public void onDvcError(String peerId, String error) {
            Logger.e("onDvcError: " + peerId + " " + error);
        }

        @Override
        public void onPeerConnectionError(String peerId, Throwable e) {
            Logger.e("onPeerConnectionError: " + peerId, e);
        }

        @Override
        public void onPeerConnectionStatusChanged(String peerId, PeerConnection.PeerConnectionState status) {
            Logger.d("onPeerConnectionStatusChanged: " + peerId + " " + status);
        }
    }
}
