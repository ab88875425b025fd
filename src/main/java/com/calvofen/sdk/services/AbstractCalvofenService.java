package com.calvofen.sdk.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceInformationHolder;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the services of the SDK: each is built from the {@link SdkEnvironmentHolder} and reaches
 * the others through it.
 */
public abstract class AbstractCalvofenService {

    private final SdkEnvironmentHolder sdkEnvironmentHolder;
    private final ConferenceInformationHolder conferenceInformationHolder = new ConferenceInformationHolder();

    protected final Context context;
    protected final Handler handler;

    protected AbstractCalvofenService(SdkEnvironmentHolder sdkEnvironmentHolder) {
        this.sdkEnvironmentHolder = sdkEnvironmentHolder;
        this.context = sdkEnvironmentHolder.getApplicationContext();
        this.handler = new Handler(Looper.getMainLooper());
    }

    protected SdkEnvironmentHolder getSdkEnvironmentHolder() {
        return sdkEnvironmentHolder;
    }

    protected void registerEventBus() {
        EventBus eventBus = getEventBus();
        if (!eventBus.isRegistered(this)) eventBus.register(this);
    }

    protected EventBus getEventBus() {
        return sdkEnvironmentHolder.getEventBus();
    }

    protected CalvofenHttp getCalvofenHttp() {
        return sdkEnvironmentHolder.calvofenHttp;
    }

    /**
     * @return the registered service of that class, or null
     */
    protected <T> T getSDKService(Class<T> klass) {
        return sdkEnvironmentHolder.getService(klass);
    }

    /**
     * @return the REST service of that class for the session, null while the SDK is not initialized
     */
    protected <T> T getWebService(Class<T> klass) {
        return getCalvofenHttp().getService(klass);
    }

    /**
     * @return the REST service of that class for the conference, null while the SDK is not
     * initialized
     */
    protected <T> T getWebService(Class<T> klass, ConferenceInformation information) {
        return conferenceInformationHolder.getService(getCalvofenHttp(), information, klass);
    }

    protected boolean isInProperServiceState(ConferenceService conferenceService) {
        return null != conferenceService;
    }

    protected void throwInvalidServices() {
        throw new IllegalStateException("Invalid services state: the SDK services are not available");
    }

    /**
     * @return the message that describes the error
     */
    protected String handleError(Throwable error) {
        if (null == error) return "Unknown error";
        String message = error.getMessage();
        return null != message ? message : error.getClass().getSimpleName();
    }
}
