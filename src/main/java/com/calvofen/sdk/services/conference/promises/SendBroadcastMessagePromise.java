package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.network.endpoints.IRestApiMessaging;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;

import org.greenrobot.eventbus.EventBus;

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

    @Override
    protected Promise<Boolean> createPromise(@NonNull IRestApiMessaging accessService) {
        throw new UnsupportedOperationException();
    }
}
