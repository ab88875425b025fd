/*
 * Sets up the shared SDK environment from the application context and the given environment
 * holder, then builds each service in a fixed order and registers it with one
 * SdkEnvironmentHolder. That holder later hands services out by class. The preferences store is
 * initialized before the holder or any service exists. Credentials reach the SDK only through
 * internalInitialize, which passes them to the CalvofenHttp held by the holder. isInitialized and
 * getServiceForKlass both answer from the holder.
 */
package com.calvofen.sdk.services;

import android.content.Context;

import com.calvofen.sdk.authent.token.RefreshTokenCallback;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.preferences.CalvofenPreferences;
import com.calvofen.sdk.utils.AbstractCalvofenEnvironmentHolder;

import org.greenrobot.eventbus.EventBus;

/**
 * Builds the environment of the SDK and creates and registers every service.
 */
public abstract class AbstractCalvofenSDK {

    private final CalvofenLogger androidLogger = new CalvofenLogger(AbstractCalvofenSDK.class.getSimpleName());

    private final AbstractCalvofenEnvironmentHolder environmentHolder;
    private final SdkEnvironmentHolder sdkEnvironmentHolder;

    protected AbstractCalvofenSDK(Context context, AbstractCalvofenEnvironmentHolder environmentHolder) {
        // Falls back to the given context only when getApplicationContext returns null; otherwise
        // the holder and every service keep the application context rather than the caller's.
        Context applicationContext = null != context.getApplicationContext() ? context.getApplicationContext() : context;
        this.environmentHolder = environmentHolder;

        // Runs before the holder and any service is constructed, so preferences are ready before
        // any service constructor below runs.
        CalvofenPreferences.init(applicationContext);
        // One CalvofenHttp and the default EventBus are shared by all services; CalvofenDispatcher
        // posts socket events to that same default bus.
        sdkEnvironmentHolder = new SdkEnvironmentHolder(applicationContext, environmentHolder,
                new CalvofenHttp(environmentHolder), EventBus.getDefault());

        // Telemetry first: the session asks it for its configuration once the socket connects.
        register(new TelemetryService(sdkEnvironmentHolder));
        register(new AudioService(sdkEnvironmentHolder));
        register(new MediaDeviceService(sdkEnvironmentHolder));
        register(new SessionService(sdkEnvironmentHolder));
        register(new ConferenceService(sdkEnvironmentHolder));
        register(new CommandService(sdkEnvironmentHolder));
        register(new ChatService(sdkEnvironmentHolder));
        register(new LocalStatsService(sdkEnvironmentHolder));
        register(new VideoPresentationService(sdkEnvironmentHolder));
        register(new FilePresentationService(sdkEnvironmentHolder));
        register(new ScreenShareService(sdkEnvironmentHolder));
        register(new RecordingService(sdkEnvironmentHolder));
        register(new NotificationService(sdkEnvironmentHolder));
        register(new SensorsService(sdkEnvironmentHolder));
    }

    private void register(AbstractCalvofenService service) {
        sdkEnvironmentHolder.register(service);
    }

    public boolean isInitialized() {
        return sdkEnvironmentHolder.isInitialized();
    }

    protected void internalInitialize(String consumerKey, String consumerSecret, String refreshAccessToken,
                                      RefreshTokenCallback callback) {
        // CalvofenHttp.initialize stores the key and secret or the refresh token with its
        // callback, drops any earlier token and marks itself initialized; until then its
        // getService returns null.
        sdkEnvironmentHolder.calvofenHttp.initialize(consumerKey, consumerSecret, refreshAccessToken, callback);
    }

    public CalvofenLogger getAndroidLogger() {
        return androidLogger;
    }

    /**
     * @deprecated the server is a setting of the environment holder: the region is not used
     */
    @Deprecated
    public void setRegion(String region) {
        // Only logs: the region is neither stored nor used.
        androidLogger.d("setRegion: " + region + " ignored, the server is " + environmentHolder.getServerUrl());
    }

    public <T> T getServiceForKlass(Class<T> klass) {
        // Looks the service up in the holder by class; AbstractCalvofenService.getSDKService reads
        // the same registry and documents null for an unregistered class.
        return sdkEnvironmentHolder.getService(klass);
    }
}
