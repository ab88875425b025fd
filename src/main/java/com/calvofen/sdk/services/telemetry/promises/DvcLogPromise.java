package com.calvofen.sdk.services.telemetry.promises;

import androidx.annotation.NonNull;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.network.endpoints.IRestApiTelemetry;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * Uploads a log file of the Dolby Voice client for a conference.
 */
public class DvcLogPromise extends AbstractPromiseable<Boolean, IRestApiTelemetry> {

    private final File file;
    private final String conferenceId;

    public DvcLogPromise(ConferenceService conferenceService,
            MediaDeviceService mediaDeviceService,
            IRestApiTelemetry telemetryService,
            ConferenceInformation information,
            EventBus eventBus,
            File file,
            String conferenceId) {
        super(conferenceService, mediaDeviceService, telemetryService, information, eventBus);
        this.file = file;
        this.conferenceId = conferenceId;
    }

    @Override
    protected Promise<Boolean> createPromise(@NonNull IRestApiTelemetry telemetryService) {
        throw new UnsupportedOperationException();
    }
}
