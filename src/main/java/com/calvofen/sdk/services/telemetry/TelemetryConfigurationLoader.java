package com.calvofen.sdk.services.telemetry;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.network.endpoints.IRestApiTelemetry;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.telemetry.rest.TelemetryConfiguration;

import org.greenrobot.eventbus.EventBus;

/**
 * Loads the telemetry configuration from the backend. Loads asked while one is in flight share
 * its result.
 */
public class TelemetryConfigurationLoader {

    public TelemetryConfigurationLoader() {
    }

    public Promise<TelemetryConfiguration> loadConfiguration(ConferenceService conferenceService,
                                                             MediaDeviceService mediaDeviceService,
                                                             IRestApiTelemetry telemetryService,
                                                             ConferenceInformation information,
                                                             EventBus eventBus) {
        throw new UnsupportedOperationException();
    }
}
