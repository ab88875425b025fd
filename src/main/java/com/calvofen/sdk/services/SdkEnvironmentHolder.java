package com.calvofen.sdk.services;

import android.content.Context;

import com.calvofen.sdk.utils.AbstractCalvofenEnvironmentHolder;

import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * What every service is built with: the environment, the HTTP layer, the application context,
 * the event bus and the registry of the services of the SDK.
 */
public class SdkEnvironmentHolder {

    public final AbstractCalvofenEnvironmentHolder calvofenEnvironmentHolder;
    public final CalvofenHttp calvofenHttp;

    private final Context applicationContext;
    private final EventBus eventBus;
    private final ConcurrentHashMap<Class<?>, AbstractCalvofenService> services = new ConcurrentHashMap<>();

    public SdkEnvironmentHolder(Context applicationContext, AbstractCalvofenEnvironmentHolder calvofenEnvironmentHolder,
                                CalvofenHttp calvofenHttp, EventBus eventBus) {
        this.applicationContext = applicationContext;
        this.calvofenEnvironmentHolder = calvofenEnvironmentHolder;
        this.calvofenHttp = calvofenHttp;
        this.eventBus = eventBus;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    /**
     * @return true once the SDK has been initialized with its credentials
     */
    public boolean isInitialized() {
        return calvofenHttp.isInitialized();
    }

    void register(AbstractCalvofenService service) {
        services.put(service.getClass(), service);
    }

    /**
     * @return the registered service of that class, or null
     */
    <T> T getService(Class<T> klass) {
        return klass.cast(services.get(klass));
    }
}
