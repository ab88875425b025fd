/*
 * Builds a promise that posts one dump file as a multipart form to the telemetry endpoint for a
 * conference. The constructor only keeps the file and conference id; createPromise checks the
 * file, wraps it in a part and enqueues the Retrofit call through HttpHelper.enqueue, whose
 * callback resolves the promise with true or rejects it with the mapped error.
 */
package com.calvofen.sdk.services.telemetry.promises;

import androidx.annotation.NonNull;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiTelemetry;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.telemetry.TelemetryAnswer;
import com.calvofen.sdk.utils.HttpHelper;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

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
        // A null path, a missing file or a directory rejects at once, before any request is built.
        if (null == file || !file.isFile()) {
            return Promise.reject(new IllegalArgumentException("No dump file to upload"));
        }
        // The form field is named "file" and carries the file's own name; the content is sent as
        // raw bytes.
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(),
                RequestBody.create(file, MediaType.get("application/octet-stream")));
        return new Promise<>(solver -> HttpHelper.enqueue(telemetryService.uploadDvcDump(conferenceId, part),
                (response, result, e) -> {
                    if (null == e) {
                        solver.resolve(new TelemetryAnswer<>(true));
                    } else {
                        // An error status becomes a ServerErrorException with the telemetry
                        // origin; network failures pass through unchanged.
                        solver.reject(HttpHelper.manageThrowableOrServerError(e, ServerErrorOrigin.TELEMETRY));
                    }
                }));
    }
}
