/*
 * Gives conference operations a shared base. createPromise() rejects when no REST service was
 * supplied and otherwise hands the non-null service to the subclass. Conference state such as the
 * join lock, conference information, the in-conference flag and timeouts is reached through the
 * parent ConferenceService. joinConference chains the join steps: it posts JOINING, creates the
 * media engine, calls the REST join, applies the result, answers the server's offer through
 * createMediaAnswer, then sets the media states and posts JOINED. closeMedia resets local state,
 * may upload a DVC dump while the engine still exists, and releases the engine last.
 */
package com.calvofen.sdk.services;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.SdpCandidate;
import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.android.media.utils.PeerConnectionState;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.sdk.authent.models.DeviceType;
import com.calvofen.sdk.authent.token.AccessToken;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.json.JoinParameters;
import com.calvofen.sdk.json.MediaResponse;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.media.constraints.Constraints;
import com.calvofen.sdk.media.peer.SdpDescription;
import com.calvofen.sdk.media.peer.SdpMessage;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiConferenceAccess;
import com.calvofen.sdk.services.builders.ConferenceJoinOptions;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceInformationHolder;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.sdk.services.media.MediaState;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the conference-scoped operations: each one is built with the conference service, the
 * media service, a REST service, the conference information and the bus, and gives one promise.
 *
 * @param <TYPE>   the type the promise resolves with
 * @param <ACCESS> the REST service the operation calls
 */
public abstract class AbstractPromiseable<TYPE, ACCESS> {
    /**
     * Tagged with the runtime subclass's simple name, so log lines show which operation wrote
     * them.
     */
    private final CalvofenLogger Logger = new CalvofenLogger(getClass().getSimpleName());

    private final ConferenceService parent;
    private final MediaDeviceService mediaDeviceService;
    /**
     * May be null; createPromise() checks it before the subclass ever sees it.
     */
    private final ACCESS accessService;
    /**
     * When null, closeMedia skips the conference cleanup and the public createMediaAnswer rejects
     * with NotInConferenceException.
     */
    @Nullable
    private final ConferenceInformation information;
    private final EventBus eventBus;

    protected AbstractPromiseable(ConferenceService parent,
                                  MediaDeviceService mediaDeviceService,
                                  ACCESS accessService,
                                  @Nullable ConferenceInformation information,
                                  EventBus eventBus) {
        this.parent = parent;
        this.mediaDeviceService = mediaDeviceService;
        this.accessService = accessService;
        this.information = information;
        this.eventBus = eventBus;
    }

    /**
     * Called only from createPromise() and only with a non-null REST service.
     */
    protected abstract Promise<TYPE> createPromise(@NonNull ACCESS accessService);

    /**
     * Rejects when no REST service could be built, for instance before the SDK is initialized.
     */
    public Promise<TYPE> createPromise() {
        // Returns a rejected promise instead of throwing, so callers always get a promise to chain
        // on.
        if (null == accessService) {
            return Promise.reject(new IllegalStateException("No web service available for " + getClass().getSimpleName()));
        }
        return createPromise(accessService);
    }

    protected ConferenceService getParent() {
        return parent;
    }

    @Nullable
    protected ConferenceInformation getInformation() {
        return information;
    }

    protected EventBus getEventBus() {
        return eventBus;
    }

    /**
     * @return the media engine, or null when there is none
     */
    @Nullable
    protected MediaSDK getMedia() {
        // Gives null both when there is no media device service and when that service has no
        // engine.
        return Opt.of(mediaDeviceService).then(MediaDeviceService::getMedia).orNull();
    }

    protected void log(String message) {
        Logger.d(message);
    }

    protected void joinLock() {
        parent.joinLock();
    }

    protected void joinUnlock() {
        parent.joinUnlock();
    }

    @NonNull
    protected ConferenceInformation getConferenceInformation(@NonNull String conferenceId) {
        return parent.getConferenceInformation(conferenceId);
    }

    /**
     * Gets or creates the information of the conference, then stores the alias and the access
     * token when they are given. A null id is kept under the empty id.
     */
    @NonNull
    protected ConferenceInformation createOrSetConferenceWithParams(@Nullable String conferenceId,
                                                                    @Nullable String conferenceAlias,
                                                                    @Nullable String accessToken) {
        ConferenceInformation conferenceInformation = getConferenceInformation(Opt.of(conferenceId).or(""));
        // A null alias or token leaves the stored value unchanged, so this only overwrites, never
        // clears.
        if (null != conferenceAlias) conferenceInformation.getConference().setConferenceAlias(conferenceAlias);
        if (null != accessToken) conferenceInformation.setConferenceAccessToken(new AccessToken(accessToken));
        return conferenceInformation;
    }

    protected void setIsInConference(boolean isInConference) {
        parent.setIsInConference(isInConference);
    }

    protected void setCurrentConferenceIfNotInPreviousConference(ConferenceInformation conferenceInformation) {
        parent.setCurrentConferenceIfNotInPreviousConference(conferenceInformation);
    }

    protected void removeTimeoutCallbacks() {
        parent.removeTimeoutCallbacks();
    }

    /**
     * Joins the conference of the information with the options: JOINING, media engine, REST join,
     * answer to the server's offer, media states, then JOINED and the waiting-for-participants
     * timeout. A failure releases the engine and rejects.
     */
    protected Promise<Conference> joinConference(ConferenceJoinOptions options, ConferenceInformation conferenceInformation) {
        // Everything runs inside the promise, and each failing step in the chain ends in the error
        // handler at the bottom.
        return new Promise<>(solver -> {
            Conference conference = conferenceInformation.getConference();
            SessionService sessionService = parent.getSDKService(SessionService.class);
            ConferenceInformationHolder holder = parent.getConferenceInformationHolder();
            Constraints constraints = options.getConstraints();
            boolean isListener = conferenceInformation.isListener();
            // A listener never sends audio even when the constraints ask for it: with audio true
            // and listener true, sendAudio is false, the engine is created without sending audio,
            // and the audio state is set to STOPPED.
            boolean sendAudio = constraints.audio && !isListener;

            // Posted before the engine exists: the audio service then restores the WebRTC echo
            // canceler and noise suppressor that the engine reads when it starts.
            conferenceInformation.setConferenceState(ConferenceStatus.JOINING);
            // Set before the engine exists; the error handler sets it back to false.
            setIsInConference(true);
            eventBus.post(new ConferenceStatusUpdatedEvent(conference, ConferenceStatus.JOINING));

            // Null when the session service, its participant info or the external id is missing;
            // createMedia then receives null.
            String externalId = Opt.of(sessionService).then(SessionService::getParticipantInfo)
                    .then(ParticipantInfo::getExternalId).orNull();
            // The stream wrapper comes from the parent, which is why the error path and closeMedia
            // release it through the parent.
            mediaDeviceService.createMedia(parent.context, externalId,
                    parent.createMediaStreamWrapper(conferenceInformation),
                    sendAudio, constraints.video, conference.isDolbyVoice())
                    .then((ThenPromise<MediaSDK, HttpHelper.HttpAnswer<IRestApiConferenceAccess.JoinResult>>) media -> {
                        // The SDP version is read from the media device service after the engine
                        // was created in the previous step.
                        JoinParameters parameters = new JoinParameters(mediaDeviceService.getSDPVersion(),
                                DeviceType.ANDROID, isListener, options.getVideoForwardingStrategy(),
                                options.getMaxVideoForwarding(), constraints, options.isSpatialAudio());
                        // conferenceAccess throws when no REST service exists for this conference.
                        return HttpHelper.promise(conferenceAccess(conferenceInformation).join(conference.getId(), parameters),
                                ServerErrorOrigin.JOIN);
                    }).then((ThenPromise<HttpHelper.HttpAnswer<IRestApiConferenceAccess.JoinResult>, Boolean>) answer -> {
                        IRestApiConferenceAccess.JoinResult result = answer.object;
                        // A result without an offer counts as a failure because the next step
                        // needs an offer to answer.
                        if (null == result || null == result.offer) {
                            throw new IllegalStateException("invalid object received in join promise");
                        }
                        // When the server returns another id, the information is moved under that
                        // id in the holder, for example information kept under the empty id by
                        // createOrSetConferenceWithParams.
                        if (null != result.conferenceId && !result.conferenceId.equals(conference.getId())) {
                            holder.moveConference(result.conferenceId, conferenceInformation);
                        }
                        if (null != result.conferenceAlias) conference.setConferenceAlias(result.conferenceAlias);
                        // Overwritten on every join with the server's value, whatever the
                        // conference held before.
                        conference.setDolbyVoice(result.dolbyVoice);
                        // Participants from the join result become conference participants through
                        // the parent's factory before the parent updates their audio transmitting.
                        conferenceInformation.participantsToConferenceParticipants(result.participants, parent.getParticipantFactory());
                        parent.updateAudioTransmitting(result.participants);

                        MediaResponse offer = result.offer;
                        // Uses the private overload with this join's information, not the field,
                        // which may be null or belong to another operation.
                        return createMediaAnswer(conferenceInformation, offer.participantId, offer.description,
                                offer.candidates, offer.state);
                    }).then(answered -> {
                        // Both states follow what was requested: audio true and video false give
                        // audio STARTED and video STOPPED, each posted through the holder on the
                        // bus.
                        holder.setAudioState(conferenceInformation, sendAudio ? MediaState.STARTED : MediaState.STOPPED, eventBus);
                        holder.setVideoState(conferenceInformation, constraints.video ? MediaState.STARTED : MediaState.STOPPED, eventBus);
                        conferenceInformation.setRequestedOwnVideo(constraints.video);
                        // The access token is acknowledged only when one was given and a session
                        // service is registered.
                        if (null != options.getAccessToken() && null != sessionService) {
                            sessionService.sendConferenceAccessTokenAck(options.getAccessToken());
                        }

                        conferenceInformation.setConferenceState(ConferenceStatus.JOINED);
                        eventBus.post(new ConferenceStatusUpdatedEvent(conference, ConferenceStatus.JOINED));
                        // Timeout callbacks start only after JOINED is posted, just before the
                        // promise resolves.
                        parent.startTimeoutCallbacks(conferenceInformation);
                        solver.resolve(conference);
                    }).error(error -> {
                        log("joinConference failed: " + error);
                        setIsInConference(false);
                        parent.releaseMediaStreamWrapper();
                        mediaDeviceService.releaseMedia().error(Throwable::printStackTrace);
                        solver.reject(error);
                    });
        });
    }

    /**
     * Releases the media engine and resets the local state of the conference: media states
     * STOPPED, streams dropped, no longer in conference.
     */
    protected Promise<Boolean> closeMedia() {
        return new Promise<>(solver -> {
            // The flag is cleared first, before any engine or conference state is released.
            setIsInConference(false);
            MediaSDK media = getMedia();
            // The stream listener is detached before the wrapper is released and before the engine
            // is released.
            if (null != media) media.unsetStreamListener();
            parent.releaseMediaStreamWrapper();
            // Disables audio only when an AudioService is registered.
            Opt.of(parent.getSDKService(AudioService.class)).then(AudioService::disable);

            ConferenceInformation information = getInformation();
            if (null != information) parent.getConferenceInformationHolder().cleanConference(information, eventBus);
            // The DVC upload runs before releaseMedia because it needs the engine captured above;
            // the result comes from releasing the engine.
            solver.resolve(uploadDvc(media, information)
                    .then((ThenPromise<Boolean, Boolean>) uploaded -> mediaDeviceService.releaseMedia()));
        });
    }

    /**
     * With DVC enabled by the telemetry configuration, the engine writes its client dump into its
     * log file, and the dump and the log are sent to the server before the engine is released. It
     * never rejects: a failure is only logged.
     */
    private Promise<Boolean> uploadDvc(@Nullable MediaSDK media, @Nullable ConferenceInformation information) {
        TelemetryService telemetry = parent.getSDKService(TelemetryService.class);
        File logFile = mediaDeviceService.getGlobalLogFile();
        // Each step of the chain may be null, and any null gives false: no telemetry service, no
        // configuration or no dvc section all mean disabled.
        boolean enabled = Opt.of(telemetry).then(TelemetryService::getConfiguration)
                .then(configuration -> configuration.dvc).then(dvc -> dvc.enabled).or(false);
        // Skipping also happens when the engine, the global log file or the information is
        // missing; it resolves true either way.
        if (!enabled || null == media || null == logFile || null == information) return Promise.resolve(true);

        // Resolves right after starting both uploads, without waiting for either to finish.
        return new Promise<>(solver -> media.createDvcClientDump().then(dump -> {
            // The dump and the log are both sent from the same global log file, in which the
            // engine wrote its dump.
            telemetry.uploadDvcDump(information, logFile).error(e -> log("DVC dump not sent: " + e));
            telemetry.uploadDvcLog(information, logFile).error(e -> log("DVC log not sent: " + e));
            solver.resolve(true);
        }).error(e -> {
            log("DVC dump not created: " + e);
            solver.resolve(true);
        }));
    }

    /**
     * Answers the server's offer for the peer with the media engine and sends the answer back.
     */
    protected Promise<Boolean> createMediaAnswer(String participantId,
                                                 SdpDescription description,
                                                 List<SdpCandidate> candidates,
                                                 PeerConnectionState state) {
        // Answers for the information this operation was built with.
        return createMediaAnswer(information, participantId, description, candidates, state);
    }

    private Promise<Boolean> createMediaAnswer(@Nullable ConferenceInformation conferenceInformation,
                                               String participantId,
                                               SdpDescription description,
                                               List<SdpCandidate> candidates,
                                               PeerConnectionState state) {
        MediaSDK media = getMedia();
        // The engine is checked first, so with neither engine nor information the rejection is a
        // MediaEngineException.
        if (null == media) return Promise.reject(new MediaEngineException("No media engine to answer the offer"));
        if (null == conferenceInformation) return Promise.reject(new NotInConferenceException());

        String conferenceId = conferenceInformation.getConference().getId();
        // The offered SDP is handed to the media device service before the engine builds its
        // answer.
        mediaDeviceService.updateSDP(description.sdp);
        // A null candidate list becomes an empty one, so the engine always receives a list.
        return media.createAnswerForPeer(participantId, state, 0, description, Opt.of(candidates).or(new ArrayList<>()), false)
                .then((ThenPromise<SdpMessage, HttpHelper.HttpAnswer<Void>>) message -> {
                    // The engine gives null when no answer came within its timeout.
                    if (null == message) throw new MediaEngineException("No answer created for " + participantId);
                    // The body pairs the peer's participant id with the SDP description the engine
                    // produced.
                    IRestApiConferenceAccess.AnswerBody body = new IRestApiConferenceAccess.AnswerBody(participantId, message.getDescription());
                    return HttpHelper.promise(conferenceAccess(conferenceInformation).answer(conferenceId, body),
                            ServerErrorOrigin.UNDEFINED);
                }).then((ThenPromise<HttpHelper.HttpAnswer<Void>, Boolean>) answer -> Promise.resolve(true));
    }

    private IRestApiConferenceAccess conferenceAccess(ConferenceInformation conferenceInformation) {
        // Gets the REST service for this conference's information; it is null when the SDK is not
        // initialized.
        IRestApiConferenceAccess access = parent.getWebService(IRestApiConferenceAccess.class, conferenceInformation);
        if (null == access) throw new IllegalStateException("No web service available for the conference");
        return access;
    }
}
