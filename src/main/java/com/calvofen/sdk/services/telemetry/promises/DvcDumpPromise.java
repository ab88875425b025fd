package com.calvofen.sdk.services.telemetry.promises;

import androidx.annotation.NonNull;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.network.endpoints.IRestApiTelemetry;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.telemetry.TelemetryAnswer;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * Uploads a dump file of the Dolby Voice client for a conference.
 */
public class DvcDumpPromise extends AbstractPromiseable<TelemetryAnswer<Boolean>, IRestApiTelemetry> {

    private final File file;
    private final String conferenceId;

    public DvcDumpPromise(ConferenceService conferenceService,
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
    protected Promise<TelemetryAnswer<Boolean>> createPromise(@NonNull IRestApiTelemetry telemetryService) {
        throw new UnsupportedOperationException();
    }
}
