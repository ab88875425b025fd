/*
 * Builds a promise that posts one text message to the messaging endpoint of a conference and
 * resolves true when the server accepts it. The constructor keeps the target conference id and the
 * text, and passes the services, conference information and event bus to AbstractPromiseable. The
 * joined check is made inside the promise body rather than in the constructor, so it reads the
 * conference state at the moment the promise runs.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.models.v2.ChatMessageType;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiMessaging;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.chat.InternalChatMessage;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.sdk.utils.HttpHelper;

import org.greenrobot.eventbus.EventBus;

import java.util.Date;

/**
 * Sends a text message to all the participants of a conference through the messaging web service.
 */
public class SendBroadcastMessagePromise extends AbstractPromiseable<Boolean, IRestApiMessaging> {
    private final String conferenceId;
    private final String message;

    public SendBroadcastMessagePromise(@NonNull ConferenceService conferenceService,
                                       MediaDeviceService mediaDeviceService,
                                       @NonNull IRestApiMessaging accessService,
                                       ConferenceInformation information,
                                       @NonNull EventBus eventBus,
                                       @NonNull String conferenceId,
                                       @NonNull String message) {
        super(conferenceService, mediaDeviceService, accessService, information, eventBus);
        this.conferenceId = conferenceId;
        this.message = message;
    }

    /**
     * Rejects with {@link NotInConferenceException} unless the conference is joined; resolves true
     * once the server accepted the message.
     */
    @Override
    protected Promise<Boolean> createPromise(@NonNull IRestApiMessaging accessService) {
        return new Promise<>(solver -> {
            ConferenceInformation information = getInformation();
            // A missing information object and any state other than JOINED, such as JOINING or
            // LEFT, both reject; the return keeps the request from being sent after the rejection.
            if (null == information || !ConferenceStatus.JOINED.equals(information.getConferenceState())) {
                Promise.reject(solver, new NotInConferenceException());
                return;
            }

            // The body takes the current time as its send time and uses the enum name of TEXT as
            // its type string.
            InternalChatMessage body = new InternalChatMessage(new Date(), message, ChatMessageType.TEXT.name());
            log("send message to conference " + conferenceId);
            // The call goes through HttpHelper with SEND as the error origin. The answer value is
            // ignored, and any error is passed unchanged to this promise's solver.
            HttpHelper.promise(accessService.sendBroadcastMessage(conferenceId, body), ServerErrorOrigin.SEND)
                    .then(answer -> {
                        solver.resolve(true);
                    })
                    .error(solver::reject);
        });
    }
}
