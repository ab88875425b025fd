/*
 * Leaves the current conference: with no conference information it rejects with
 * NotInConferenceException, otherwise it sets LEAVING and posts a status event, closes the media,
 * then sends the leave request. Success sets LEFT and resolves true; a failure in closing or in
 * the request sets ERROR and rejects with that error. Both outcomes clear the timeout callbacks
 * and post a ConferenceStatusUpdatedEvent before the promise settles.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiConferenceAccess;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class LeavePromise extends AbstractPromiseable<Boolean, IRestApiConferenceAccess> {

    private final CalvofenLogger Logger = new CalvofenLogger(getClass().getSimpleName());

    public LeavePromise(
            @NonNull final ConferenceService conferenceService,
            final MediaDeviceService mediaDeviceService,
            @NonNull final IRestApiConferenceAccess accessService,
            @NonNull ConferenceInformation information,
            @NonNull final EventBus eventBus) {
        super(conferenceService, mediaDeviceService, accessService, information, eventBus);
    }

    @Override
    protected Promise<Boolean> createPromise(@NonNull IRestApiConferenceAccess accessService) {
        return new Promise<>(solver -> {
            ConferenceInformation information = getInformation();

            if (information == null) {
                Promise.reject(solver, new NotInConferenceException());
                return;
            }

            Conference conference = information.getConference();

            String confId = information.getConference().getId();

            // LEAVING is posted before media closing starts, so listeners see the transition even
            // when a later step fails.
            information.setConferenceState(ConferenceStatus.LEAVING);
            getEventBus().post(new ConferenceStatusUpdatedEvent(conference, conference.getState()));

            log("Attempting to leave mConference with mConference id " + confId);

            // notify the server that the participant leaves, once the media is closed
            Call call = accessService.leave(confId, new IRestApiConferenceAccess.LeaveBody());
            // The call is prepared up front but handed to HttpHelper.promise only after closeMedia
            // resolves; a rejection from closeMedia skips the request and goes to the error
            // handler.
            closeMedia().then((ThenPromise<Boolean, HttpHelper.HttpAnswer>) bool -> {
                return HttpHelper.promise(call,
                        ServerErrorOrigin.LEAVE);
            }).then(answer -> {
                // Logs the HTTP status code, or 0 when the answer or its response is null.
                Logger.d("Conference left successfully "
                        + Opt.of(answer)
                        .then(httpAnswer -> httpAnswer.response)
                        .then(Response::code)
                        .or(0));

                // Timeout callbacks are removed on both outcomes, so none fires for a conference
                // that is already LEFT or ERROR.
                removeTimeoutCallbacks();

                information.setConferenceState(ConferenceStatus.LEFT);
                getEventBus().post(new ConferenceStatusUpdatedEvent(conference,
                        conference.getState()));
                solver.resolve(true);
            }).error(error -> {
                Logger.d("Something went wrong while leaving the mConference");

                removeTimeoutCallbacks();
                // posting a conference status updated event to indicate that all the usual
                // closing procedure was done, but conference status update from leave endpoint
                // failed.
                information.setConferenceState(ConferenceStatus.ERROR);
                getEventBus().post(new ConferenceStatusUpdatedEvent(conference,
                        conference.getState()));

                // The rejection carries the error from closeMedia or from the leave request,
                // whichever failed.
                solver.reject(error);
            });
        });
    }
}
