package com.calvofen.sdk.utils;

/**
 * The settings of the environment the SDK runs in.
 */
public abstract class AbstractCalvofenEnvironmentHolder {

    /**
     * @return the version announced to the server
     */
    public abstract String getVersionName();

    /**
     * @return the base url of the conference backend, for instance "https://host:port/"
     */
    public abstract String getServerUrl();
}
