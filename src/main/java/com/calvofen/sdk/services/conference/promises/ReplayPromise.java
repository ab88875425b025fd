/*
 * Replays a recorded conference by sending the offset to the replay endpoint for conferenceId. A
 * usable answer gives the id and alias of the conference to join; its information is set up as
 * LISTENER with REPLAY type, given the owner token when the answer marks it protected, and joined
 * through joinConference with listener options. An error, a missing result or a missing
 * conferenceId rejects through HttpHelper.manageThrowableOrServerError with the CREATE origin.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.authent.token.AccessToken;
import com.calvofen.sdk.events.restapi.ReplayConferenceResult;
import com.calvofen.sdk.json.SdkConferenceReplayBody;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.media.constraints.Constraints;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiConferenceAccess;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.builders.ConferenceJoinOptions;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceParticipantType;
import com.calvofen.sdk.services.conference.information.LocalConferenceType;
import com.calvofen.sdk.utils.HttpHelper;

import org.greenrobot.eventbus.EventBus;

public class ReplayPromise extends AbstractPromiseable<Conference, IRestApiConferenceAccess> {
    private final CalvofenLogger Logger = new CalvofenLogger(getClass().getSimpleName());

    private final String conferenceId;
    private final long offset;

    public ReplayPromise(
            @NonNull ConferenceService conferenceService,
            MediaDeviceService mediaDeviceService,
            @NonNull IRestApiConferenceAccess accessService,
            @NonNull ConferenceInformation information,
            @NonNull EventBus eventBus,
            @NonNull String conferenceId,
            long offset) {
        super(conferenceService, mediaDeviceService, accessService, information, eventBus);
        this.conferenceId = conferenceId;
        this.offset = offset;
    }

    @Override
    protected Promise<Conference> createPromise(@NonNull IRestApiConferenceAccess accessService) {
        return new Promise<>(solver -> {
            // Information for the requested id appears only in the success log; the replayed
            // conference is fetched again with the id the server returns.
            ConferenceInformation information = getConferenceInformation(conferenceId);

            // The offset is sent as given, with no range check here.
            SdkConferenceReplayBody body = new SdkConferenceReplayBody(offset);
            HttpHelper.<ReplayConferenceResult>enqueue(
                    accessService.replay(conferenceId,
                            body), (response, result, e) -> {
                        // Success needs no transport error, a result and a non-null conferenceId;
                        // a reply lacking the id but without an exception falls to the else branch
                        // as an IllegalStateException.
                        if (null == e && null != result && null != result.conferenceId) {
                            Logger.d("Success server answer for replaying mConference with id: " + conferenceId +
                                    "at offset: " + offset + " given := " + result.conferenceId + " " + result.conferenceAlias + " " + information);

                            ConferenceInformation conferenceInformation = getConferenceInformation(result.conferenceId);

                            conferenceInformation.getConference()
                                    .setConferenceId(result.conferenceId)
                                    .setConferenceAlias(result.conferenceAlias);
                            conferenceInformation.setConferenceParticipantType(ConferenceParticipantType.LISTENER);
                            conferenceInformation.setConferenceType(LocalConferenceType.REPLAY);

                            // The LISTENER role is set both on the information and on the join
                            // options, with constraints built from false.
                            ConferenceJoinOptions options = new ConferenceJoinOptions.Builder(conferenceInformation.getConference())
                                    .setConferenceParticipantType(ConferenceParticipantType.LISTENER)
                                    .setConstraints(new Constraints(false))
                                    .build();

                            // The owner token is stored as the access token only when the answer
                            // marks the conference protected.
                            if (result.isProtected) {
                                conferenceInformation.setConferenceAccessToken(new AccessToken(result.ownerToken));
                            }

                            setCurrentConferenceIfNotInPreviousConference(conferenceInformation);
                            // The solver is resolved with the promise returned by joinConference,
                            // not with a Conference value taken from it.
                            solver.resolve(joinConference(options, conferenceInformation));

                        } else {
                            if (null == e)
                                e = new IllegalStateException("invalid object received in replay promise");
                            log("Error while replay conference : creation process part");
                            // Errors here are labelled with the CREATE origin, the same as the
                            // transport failure path.
                            solver.reject(HttpHelper.manageThrowableOrServerError(e, ServerErrorOrigin.CREATE));
                        }
                    });
        });
    }
}
