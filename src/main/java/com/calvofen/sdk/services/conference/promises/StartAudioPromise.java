/*
 * Starts the local participant's audio in the current conference. It rejects when the media engine
 * or conference information is missing or audio is not STOPPED, and resolves false for a LISTENER.
 * Otherwise it sets STARTING, starts engine audio, calls startMedia, builds a media answer from
 * the server's description and candidates, and if the state is still STARTING sets STARTED,
 * notifies the stream wrapper and resolves with the answer. Every failure after STARTING goes
 * through error, which sets STOPPED, stops engine audio, notifies the wrapper and rejects.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.CalvofenSDK;
import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.Solver;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.sdk.exceptions.ConferencePermissionException;
import com.calvofen.sdk.json.ConferencePermission;
import com.calvofen.sdk.json.MediaResponse;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.media.stream.FakeMediaStreamWrapper;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiAudioVideo;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.SessionService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceInformationHolder;
import com.calvofen.sdk.services.conference.information.ConferenceParticipantType;
import com.calvofen.sdk.services.media.MediaState;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;

import org.greenrobot.eventbus.EventBus;

public class StartAudioPromise extends AbstractPromiseable<Boolean, IRestApiAudioVideo> {
    private final CalvofenLogger Logger = new CalvofenLogger(getClass().getSimpleName());
    private final ConferenceInformationHolder conferenceInformationHolder;

    @Nullable
    private final FakeMediaStreamWrapper mediaStreamWrapper;
    @Nullable
    private final Participant participant;

    public StartAudioPromise(@NonNull final ConferenceService conferenceService,
                             final SessionService sessionService,
                             final MediaDeviceService mediaDeviceService,
                             @NonNull final IRestApiAudioVideo accessService,
                             @NonNull final ConferenceInformation information,
                             @NonNull final EventBus eventBus,
                             @NonNull final ConferenceInformationHolder conferenceInformationHolder,
                             @Nullable final FakeMediaStreamWrapper mediaStreamWrapper) {
        super(conferenceService, mediaDeviceService, accessService, information, eventBus);
        this.conferenceInformationHolder = conferenceInformationHolder;
        this.mediaStreamWrapper = mediaStreamWrapper;
        // The local participant is resolved once, at construction. If it is not found, or there is
        // no stream wrapper, the stream wrapper notifications below are skipped.
        final String participantId = sessionService.getParticipantId();
        // Opt skips findParticipantById when the session has no participant id, leaving
        // participant null.
        this.participant = Opt.of(participantId)
                .then(conferenceService::findParticipantById).orNull();
    }

    @Override
    protected Promise<Boolean> createPromise(@NonNull final IRestApiAudioVideo accessService) {
        return new Promise<>(solver -> {
            ConferenceInformation information = getInformation();
            MediaSDK media = getMedia();

            log("starting audio");
            if (media == null) {
                Logger.d("startAudio: media is null");
                Promise.reject(solver, new MediaEngineException("Media is null, invalid state"));
                return;
            }

            if (information == null) {
                Logger.d("startAudio: information is null");
                Promise.reject(solver, new MediaEngineException("ConferenceInformation is null, invalid state"));
                return;
            }

            // Only STOPPED may start; STARTING or STARTED rejects, so two starts cannot overlap.
            if (!MediaState.STOPPED.equals(information.getAudioState())) {
                log("starting audio failed : maybe already in some...");
                Promise.reject(solver, new IllegalStateException("can not start audio, pending ?"));
                return;
            }

            // A listener gets false rather than a rejection, and since this check runs before any
            // state change the audio state stays STOPPED.
            if (ConferenceParticipantType.LISTENER.equals(information.getConferenceParticipantType())) {
                Logger.d("startAudio: you are a listener, you can't start the audio");
                solver.resolve(false);
                return;
            }

            // STARTING is set before anything can fail so that error can roll it back and the
            // later check can confirm no one changed it meanwhile.
            conferenceInformationHolder.setAudioState(information, MediaState.STARTING, getEventBus());

            try {
                // An engine failure rolls back through error before any request is sent.
                media.startAudio();
            } catch (MediaEngineException e) {
                error(e, information, media, solver);
                return;
            }

            // The conference id is read again from getInformation(), with "" when missing, and the
            // participant id comes from CalvofenSDK.session() rather than the sessionService given
            // to the constructor.
            HttpHelper.promise(accessService.startMedia(Opt.of(getInformation())
                            .then(ConferenceInformation::getConference).then(Conference::getId).or(""), CalvofenSDK.session().getParticipantId(),
                    new IRestApiAudioVideo.MediaBody(false, true)),
                    ServerErrorOrigin.START_AUDIO)
                    .then((ThenPromise<HttpHelper.HttpAnswer<MediaResponse>, Boolean>) httpAnswer -> {
                        MediaResponse data = httpAnswer.object;
                        // A response without a description rejects with "Audio start operation
                        // aborted", which ends in error and resets the state to STOPPED.
                        if (data.description == null)
                            return Promise.reject(new Throwable("Audio start operation aborted"));

                        // The answer built from the server's description, candidates and state is
                        // what the next step resolves with.
                        return createMediaAnswer(data.participantId,
                                data.description,
                                data.candidates,
                                data.state);
                    })
                    .then(answer -> {
                        // If the state moved away from STARTING while the request was in flight,
                        // the start is treated as a SEND_AUDIO permission failure and the thrown
                        // exception is handled by error.
                        if (!information.getAudioState().equals(MediaState.STARTING)) {
                            throw new ConferencePermissionException(ConferencePermission.SEND_AUDIO);
                        }
                        conferenceInformationHolder.setAudioState(information, MediaState.STARTED, getEventBus());
                        if (participant != null && mediaStreamWrapper != null) {
                            log("started audio and forwarding to local stream manager");
                            // False tells the wrapper the local participant's audio is no longer
                            // stopped.
                            mediaStreamWrapper.onParticipantUpdatedStoppedAudio(participant, false);
                        }
                        solver.resolve(answer);
                    }).error(e -> error(e, information, media, solver));
        });
    }

    /**
     * Rolls back a failed start: the state becomes STOPPED first, and a failure in stopAudio is
     * only printed, so the rejection still carries the original error.
     */
    private void error(Throwable e, ConferenceInformation information, MediaSDK media, Solver<Boolean> solver) {
        conferenceInformationHolder.setAudioState(information, MediaState.STOPPED, getEventBus());

        try {
            media.stopAudio();
        } catch (MediaEngineException stop_e) {
            stop_e.printStackTrace();
        }

        if (participant != null && mediaStreamWrapper != null) {
            log("stopped audio and forwarding to local stream manager");
            mediaStreamWrapper.onParticipantUpdatedStoppedAudio(participant, true);
        }

        solver.reject(e);
    }
}
