/*
 * Posts a single telemetry sample and exposes the outcome as a promise. The sample is stored by
 * the constructor and passed to sendStats when the promise body runs; HttpHelper.enqueue's
 * callback resolves with a true TelemetryAnswer on success or rejects with the error mapped by
 * manageThrowableOrServerError.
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
import com.calvofen.sdk.telemetry.WebRTCStats;
import com.calvofen.sdk.utils.HttpHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * Uploads one telemetry sample.
 */
public class WebRTCStatsPromise extends AbstractPromiseable<TelemetryAnswer<Boolean>, IRestApiTelemetry> {

    /**
     * Sent as given, with no null check here.
     */
    private final WebRTCStats stats;

    public WebRTCStatsPromise(ConferenceService conferenceService,
            MediaDeviceService mediaDeviceService,
            IRestApiTelemetry telemetryService,
            ConferenceInformation information,
            EventBus eventBus,
            WebRTCStats stats) {
        super(conferenceService, mediaDeviceService, telemetryService, information, eventBus);
        this.stats = stats;
    }

    @Override
    protected Promise<TelemetryAnswer<Boolean>> createPromise(@NonNull IRestApiTelemetry telemetryService) {
        return new Promise<>(solver -> HttpHelper.enqueue(telemetryService.sendStats(stats),
                (response, result, e) -> {
                    if (null == e) {
                        // The server's reply body is not read; any successful status counts.
                        solver.resolve(new TelemetryAnswer<>(true));
                    } else {
                        // An HttpException becomes a ServerErrorException tagged with the
                        // telemetry origin; a network failure is rejected unchanged.
                        solver.reject(HttpHelper.manageThrowableOrServerError(e, ServerErrorOrigin.TELEMETRY));
                    }
                }));
    }
}
