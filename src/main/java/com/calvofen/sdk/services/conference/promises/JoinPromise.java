/*
 * Joins a conference, first opening the session socket when it is closed and running the join
 * steps only once it reports open. The join steps run between joinLock and joinUnlock: they copy
 * the role and spatial audio flag from the options, check and store the video forwarding settings,
 * and return the existing conference if the same id is already joining or joined. Otherwise the
 * state becomes JOINING, the lock is released, and joinConference from the base class does the
 * join, resolving with its Conference or setting ERROR and posting a status event on failure.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.Solver;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.exceptions.ErrorMessages;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.VideoForwardingStrategy;
import com.calvofen.sdk.network.endpoints.IRestApiConferenceAccess;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.AudioService;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.SessionService;
import com.calvofen.sdk.services.builders.ConferenceJoinOptions;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.sdk.services.conference.information.LocalConferenceType;
import com.calvofen.sdk.services.conference.information.VideoForwarding;

import org.greenrobot.eventbus.EventBus;

public class JoinPromise extends AbstractPromiseable<Conference, IRestApiConferenceAccess> {
    private final String conferenceId;
    private final ConferenceJoinOptions options;
    private final CalvofenLogger Logger = new CalvofenLogger(getClass().getSimpleName());
    private AudioService audioService;
    private SessionService sessionService;

    public JoinPromise(@NonNull final ConferenceService conferenceService,
                       final AudioService audioService,
                       final SessionService sessionService,
                       final MediaDeviceService mediaDeviceService,
                       @NonNull final IRestApiConferenceAccess accessService,
                       @NonNull ConferenceInformation information,
                       @NonNull EventBus eventBus,
                       @Nullable final String conferenceId,
                       @NonNull final ConferenceJoinOptions options) {
        super(conferenceService, mediaDeviceService, accessService, information, eventBus);
        this.audioService = audioService;
        this.sessionService = sessionService;
        this.conferenceId = conferenceId;
        this.options = options;
    }

    @Override
    protected Promise<Conference> createPromise(@NonNull IRestApiConferenceAccess accessService) {
        // Built once and used by both branches: returned as is when the session is open, or
        // chained after sessionService.open() when it is not.
        final Promise<Conference> optPromise = new Promise<>(this::doCreateJoinPromise);
        if (!this.sessionService.isOpen()) {
            // A false result from open() becomes an IllegalStateException, and a rejection from
            // opening or from the join itself reaches the outer solver through error.
            return new Promise<>(solver -> {
                Logger.d("onCall: joining but the socket is disconnected");
                sessionService.open()
                        .then((ThenPromise<Boolean, Conference>) isOpen -> isOpen ? optPromise
                                : Promise.reject(new IllegalStateException("The socket could not be opened")))
                        .then((ThenVoid<Conference>) solver::resolve)
                        .error(solver::reject);
            });
        } else {
            return optPromise;
        }
    }

    private void doCreateJoinPromise(Solver<Conference> solver) {
        // Every exit below releases this lock: the validation failure, the repeated-join return,
        // and the normal path just before joinConference starts.
        joinLock();

        // Role and spatial audio flag are written before validation, so they stay on the
        // information even when the options are rejected below.
        ConferenceInformation info = createOrSetConferenceWithParams(conferenceId, null, options.getAccessToken());
        info.setConferenceParticipantType(options.getConferenceParticipantType());
        info.setSpatialAudio(options.isSpatialAudio());
        // The conference id the parent currently tracks; compared with conferenceId below to spot
        // a repeated join of the same conference.
        String eventsConferenceId = getParent().getConferenceId();

        try {
            Integer maxVideoForwarding = options.getMaxVideoForwarding();
            VideoForwardingStrategy videoForwardingStrategy = options.getVideoForwardingStrategy();
            // CLOSEST_USER needs spatial audio; without it the join is rejected before any state
            // changes.
            if (!options.isSpatialAudio() && videoForwardingStrategy == VideoForwardingStrategy.CLOSEST_USER) {
                throw new IllegalStateException(ErrorMessages.joinVideoForwardingStrategyError());
            }

            // A null maximum is allowed and leaves the default; a set value must lie in
            // 0..DEFAULT_VIDEO_FORWARDING_MAX_STREAMS, so with the default of 4 a value of 4
            // passes while 5 or -1 rejects with joinForwardingMaxStreamsError.
            if (null != maxVideoForwarding && (maxVideoForwarding < 0 || maxVideoForwarding > VideoForwarding.DEFAULT_VIDEO_FORWARDING_MAX_STREAMS)) {
                throw new IllegalStateException(ErrorMessages.joinForwardingMaxStreamsError(maxVideoForwarding));
            }
            // Null values are stored as they are; VideoForwarding's getters then return
            // LAST_SPEAKER and 4.
            info.getVideoForwarding().setVideoForwardingStrategy(videoForwardingStrategy);
            info.getVideoForwarding().setMaxVideoForwarding(maxVideoForwarding);

        } catch (Exception e) {
            joinUnlock();
            solver.reject(e);
            return;
        }

        boolean isAlreadyJoiningOrJoined =
                ConferenceStatus.JOINING.equals(info.getConferenceState()) ||
                        ConferenceStatus.JOINED.equals(info.getConferenceState());

        // A repeat join of the same id while JOINING or JOINED resolves with the existing
        // conference instead of failing, and starts no second join; a different id, or any other
        // state, continues.
        if (null != eventsConferenceId && eventsConferenceId.equals(conferenceId) && isAlreadyJoiningOrJoined) {
            Logger.d("onCall: join the conference " + conferenceId + " // invalid call ! already calling it");
            Logger.d("onCall: btw, the current " + conferenceId + " state is := " + info.getConferenceState());

            solver.resolve(info.getConference());
            joinUnlock();
            return;
        }

        setIsInConference(true);
        Conference conference = info.getConference();
        Logger.d("Attempting to join conference alias:=" + conference.getAlias() + " conferenceId:=" + conferenceId);
        Logger.d("onNext: having conference");

        // Audio is enabled and the state set to JOINING while the lock is still held, so a later
        // join of the same id reaching the repeated-join check sees JOINING and returns early.
        audioService.enable();
        info.setConferenceState(ConferenceStatus.JOINING);
        info.setConferenceType(LocalConferenceType.CONFERENCE);
        info.setTelecomMode(getParent().ConferenceConfigurations.telecomMode);
        Logger.d("onNext: join with := " + conference.getId() + " " + conference.getAlias());
        joinUnlock();

        setCurrentConferenceIfNotInPreviousConference(info);

        // On failure the conference is marked ERROR and a ConferenceStatusUpdatedEvent carrying
        // the error is posted before the rejection, so listeners learn of the failed join.
        joinConference(options, info)
                .then((promised, solve) -> {
                    Logger.d("onCall: joinConference done " + promised);
                    solver.resolve(promised);
                }).error(error -> {
                    // handling error and reject when joinConference fails
                    info.setConferenceState(ConferenceStatus.ERROR);
                    ConferenceStatusUpdatedEvent event = new ConferenceStatusUpdatedEvent(conference,
                            conference.getState(), error);
                    getEventBus().post(event);
                    error.printStackTrace();
                        solver.reject(error);
                    });
    }
}
