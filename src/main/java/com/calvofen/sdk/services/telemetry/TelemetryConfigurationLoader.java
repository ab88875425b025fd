/*
 * Loads the telemetry configuration with one HTTP call and gives the same promise to every caller
 * that asks while that call is in flight. The loading field is read and written under the instance
 * lock. The enqueue callback clears the field before it settles the solver, so a load asked after
 * a result sends a new request.
 */
package com.calvofen.sdk.services.telemetry;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.network.endpoints.IRestApiTelemetry;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.telemetry.rest.TelemetryConfiguration;
import com.calvofen.sdk.utils.HttpHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * Loads the telemetry configuration from the backend. Loads asked while one is in flight share
 * its result.
 */
public class TelemetryConfigurationLoader {

    /**
     * Null when no request is pending; otherwise it holds the promise that concurrent callers
     * share.
     */
    private Promise<TelemetryConfiguration> loading;

    /**
     * Rejects when there is no telemetry service, for instance before the SDK is initialized.
     */
    public Promise<TelemetryConfiguration> loadConfiguration(ConferenceService conferenceService,
                                                             MediaDeviceService mediaDeviceService,
                                                             IRestApiTelemetry telemetryService,
                                                             ConferenceInformation information,
                                                             EventBus eventBus) {
        // A missing service rejects at once without touching loading, so a later call that has a
        // service still starts a request.
        if (null == telemetryService) {
            return Promise.reject(new IllegalStateException("No telemetry service to load the configuration"));
        }
        synchronized (this) {
            if (null != loading) return loading;
            Promise<TelemetryConfiguration> promise = new Promise<>(solver ->
                    HttpHelper.enqueue(telemetryService.configuration(), (response, configuration, e) -> {
                        synchronized (this) {
                            // Cleared before the solver settles, so any load asked from this point
                            // on sends a new request instead of reusing the finished promise.
                            loading = null;
                        }
                        if (null == e) {
                            solver.resolve(configuration);
                        } else {
                            solver.reject(e);
                        }
                    }));
            // Stored inside the lock before returning, so the next thread to enter finds it and
            // shares the same request.
            loading = promise;
            return promise;
        }
    }
}
