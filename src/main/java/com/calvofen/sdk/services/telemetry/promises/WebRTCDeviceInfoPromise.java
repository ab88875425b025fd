/*
 * Wraps one POST of the local device statistics in a promise. The constructor stores the
 * DeviceStats; createPromise builds the Retrofit call inside the promise body and hands it to
 * HttpHelper.enqueue, whose callback decides between resolve and reject.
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
import com.calvofen.sdk.services.telemetry.device.DeviceStats;
import com.calvofen.sdk.utils.HttpHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * Sends the device information of the local participant to the telemetry backend.
 */
public class WebRTCDeviceInfoPromise extends AbstractPromiseable<TelemetryAnswer<Boolean>, IRestApiTelemetry> {

    /**
     * Sent as given; it is not checked for null.
     */
    private final DeviceStats deviceStats;

    public WebRTCDeviceInfoPromise(ConferenceService conferenceService,
            MediaDeviceService mediaDeviceService,
            IRestApiTelemetry telemetryService,
            ConferenceInformation information,
            EventBus eventBus,
            DeviceStats deviceStats) {
        super(conferenceService, mediaDeviceService, telemetryService, information, eventBus);
        this.deviceStats = deviceStats;
    }

    @Override
    protected Promise<TelemetryAnswer<Boolean>> createPromise(@NonNull IRestApiTelemetry telemetryService) {
        // The call is created inside the lambda, so it is built only when the promise runs its
        // body, not at construction.
        return new Promise<>(solver -> HttpHelper.enqueue(telemetryService.sendDeviceInformation(deviceStats),
                (response, result, e) -> {
                    if (null == e) {
                        solver.resolve(new TelemetryAnswer<>(true));
                    } else {
                        // HTTP error responses arrive here as HttpException and are turned into a
                        // telemetry ServerErrorException; other throwables are rejected as they
                        // are.
                        solver.reject(HttpHelper.manageThrowableOrServerError(e, ServerErrorOrigin.TELEMETRY));
                    }
                }));
    }
}
